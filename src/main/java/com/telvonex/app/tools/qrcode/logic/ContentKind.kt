package com.telvonex.app.tools.qrcode.logic

/**
 * 将要承载到二维码里的文本所属类别。
 *
 * "领域模型"：界定判定结果的取值，与实现无关。
 */
sealed interface ContentKind {
    /** 非 URL 格式的文本（普通文本承载）。 */
    data object PlainText : ContentKind

    /** 有效的 Web 链接。 */
    data class WebLink(
        /** trim 后、scheme 规范为小写的链接文本。 */
        val url: String,
        /** 规范化（小写）后的 host。 */
        val host: String,
        /** 链接内是否包含 user info 部分（user@host）。 */
        val hasUserInfo: Boolean,
    ) : ContentKind

    /** 其它非 Web 的有效 URI scheme（已规范为小写）。 */
    data class OtherScheme(val scheme: String) : ContentKind
}
