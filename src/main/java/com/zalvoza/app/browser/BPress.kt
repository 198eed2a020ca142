package com.zalvoza.app.browser

// 需要 press/hover 高亮的控件种类
enum class BPress { ICON, CHIP, ROW, CARD, PRIMARY, FAB }
