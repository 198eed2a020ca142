package com.telvonex.app.core

// ============================================================
//                       解析结果数据类
// ============================================================
data class Option(
    val label: String,          // 展示的画质/格式名
    val kind: Kind,             // VIDEO / AUDIO / IMAGE
    val url: String,            // 直链
    val ext: String = "",       // 建议扩展名（不含点）
    val headers: Map<String, String> = emptyMap(), // 请求 Header
    val index: Int = 0          // 序号
)
