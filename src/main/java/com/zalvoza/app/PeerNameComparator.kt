/*
 * Orders peers by name alone, without folding case or checking online state.
 */
package com.zalvoza.app

/** 按名称升序的 Paired 比较器。 */
class PeerNameComparator : Comparator<Paired> {
    override fun compare(o1: Paired, o2: Paired): Int = compareValues(o1.name, o2.name)
}
