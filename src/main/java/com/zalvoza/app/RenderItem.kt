/*
 * Pairs a view with its timestamp and a mine flag, so the items can be sorted by time.
 */
package com.zalvoza.app

import android.view.View

class RenderItem(val ts: Long, val v: View, val mine: Boolean)
