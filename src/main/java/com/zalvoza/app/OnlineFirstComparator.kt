/*
 * Sorts peers whose id is a key in Link.peers ahead of the rest, because the arguments are swapped
 * so that true ranks first.
 */
package com.zalvoza.app

/** 在线优先：在线的 Paired 排在前面。 */
class OnlineFirstComparator : Comparator<Paired> {
    override fun compare(o1: Paired, o2: Paired): Int {
        val on1 = Link.peers.containsKey(o1.id); val on2 = Link.peers.containsKey(o2.id)
        return compareValues(on2, on1)   // 在线(true)排前
    }
}
