/*
 * Defines the QR tool entry: a hand-drawn monochrome QR-style icon built as an ImageVector, and a
 * ZTool that shows QrToolScreen with the launch context's back callback. The icon lays unit
 * squares on a 7×7 grid offset by 0.75 inside an 8.5 viewport, which leaves a 0.75 margin on every
 * side (0.75 + 7 + 0.75 = 8.5). Three corners hold hollow 3×3 squares in the style of QR finder
 * patterns, and the bottom-right corner holds five cells in an X.
 */
package com.telvonex.app.tools.qrcode

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import com.telvonex.app.tools.ZTool
import com.telvonex.app.tools.qrcode.ui.QrToolScreen

// 自绘二维码图标 (ImageVector)，单色填充
private val QrIcon: ImageVector = ImageVector.Builder(
    name = "QrGlyph",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 8.5f,
    viewportHeight = 8.5f,
).path(fill = SolidColor(Color.Black)) {
    // 上半部分
    moveTo(0.75f, 0.75f); horizontalLineToRelative(3f); verticalLineToRelative(1f); horizontalLineToRelative(-3f); close()
    // Each row is traced as separate closed rectangles, either a 3-wide bar or a 1-wide cell, all
    // 1 unit tall. This bar tops the right-hand square.
    moveTo(4.75f, 0.75f); horizontalLineToRelative(3f); verticalLineToRelative(1f); horizontalLineToRelative(-3f); close()
    // The 1.75 row draws only the outer edge cells of both top squares, leaving each 1×1 centre
    // empty.
    moveTo(0.75f, 1.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(2.75f, 1.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(4.75f, 1.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(6.75f, 1.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(0.75f, 2.75f); horizontalLineToRelative(3f); verticalLineToRelative(1f); horizontalLineToRelative(-3f); close()
    moveTo(4.75f, 2.75f); horizontalLineToRelative(3f); verticalLineToRelative(1f); horizontalLineToRelative(-3f); close()
    // 下半部分
    moveTo(0.75f, 4.75f); horizontalLineToRelative(3f); verticalLineToRelative(1f); horizontalLineToRelative(-3f); close()
    // Bottom-right X pattern: cells at 4.75 and 6.75 here, 5.75 in the middle row, then 4.75 and
    // 6.75 again below.
    moveTo(4.75f, 4.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(6.75f, 4.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(0.75f, 5.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(2.75f, 5.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(5.75f, 5.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(0.75f, 6.75f); horizontalLineToRelative(3f); verticalLineToRelative(1f); horizontalLineToRelative(-3f); close()
    moveTo(4.75f, 6.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
    moveTo(6.75f, 6.75f); horizontalLineToRelative(1f); verticalLineToRelative(1f); horizontalLineToRelative(-1f); close()
}.build()

val qrTool = ZTool(
    id = "qrcode",
    title = "链接二维码互转",
    description = "网址/文字生成二维码 · 扫码或选图识别",
    icon = QrIcon,
    content = { ctx -> QrToolScreen(onBack = ctx.onBack) },
    // QrToolScreen draws its own top bar (back arrow) and snackbar host, so the host adds neither.
    fullScreen = true,
    doubleClickHome = true,
)
