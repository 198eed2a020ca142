/*
 * Orders (ApplicationInfo, label) pairs by label with case folded, so "apple" sorts before
 * "Banana". The ApplicationInfo is ignored.
 */
package com.zalvoza.app

import kotlin.Pair

/** 音乐类应用排序：忽略大小写按显示名升序。 */
class MusicAppComparator : Comparator<Pair<android.content.pm.ApplicationInfo, String>> {
    override fun compare(o1: Pair<android.content.pm.ApplicationInfo, String>, o2: Pair<android.content.pm.ApplicationInfo, String>): Int =
        compareValues(o1.second.lowercase(), o2.second.lowercase())
}
