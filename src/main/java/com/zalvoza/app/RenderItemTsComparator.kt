/*
 * Orders render items by timestamp, oldest first.
 */
package com.zalvoza.app

import java.util.Comparator

/** 按时间戳升序。 */
class RenderItemTsComparator : Comparator<RenderItem> {
  /**
   * compareValues avoids the overflow that subtracting two Long values could cause.
   */
  override fun compare(a: RenderItem, b: RenderItem): Int = compareValues(a.ts, b.ts)
}
