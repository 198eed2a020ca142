package com.zalvoza.app.browser

import android.graphics.Bitmap

/** Data for one card in the tab switcher. */
class TabCard(
    val id: Long,
    val title: String,
    val host: String,
    val thumb: Bitmap?,
    val favicon: Bitmap?,
    val isHome: Boolean,
    val selected: Boolean
)
