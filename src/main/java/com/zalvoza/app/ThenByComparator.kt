/*
 * Delegates to the wrapped comparator and uses name order only when that comparator returns 0.
 */
package com.zalvoza.app

/** 二级排序：primary 原排序相等时按名称；否则沿用 primary 结果。 */
class ThenByComparator(private val primary: Comparator<Paired>) : Comparator<Paired> {
    override fun compare(o1: Paired, o2: Paired): Int {
        val c = primary.compare(o1, o2)
        return if (c == 0) compareValues(o1.name, o2.name) else c
    }
}
