/*
 * Delegates to the wrapped comparator and uses name order only when that comparator returns 0.
 */
package com.zalvoza.app

/** 二级排序：thenBy 原排序相等时按名称；否则沿用 thenBy 结果。 */
class ThenByComparator(private val thenBy: Comparator<Paired>) : Comparator<Paired> {
    override fun compare(o1: Paired, o2: Paired): Int {
        val c = thenBy.compare(o1, o2)
        return if (c == 0) compareValues(o1.name, o2.name) else c
    }
}
