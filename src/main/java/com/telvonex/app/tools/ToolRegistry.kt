/*
 * Collects every tool definition into one fixed list and looks tools up by string id. The
 * constants hold the id strings that other code can pass to find, which scans the list and returns
 * the matching ZTool or null. The list is built once, when the object is first accessed, and it is
 * read-only after that, so adding a tool means adding it to this list.
 */
package com.telvonex.app.tools

import com.telvonex.app.tools.argb.argbTool
import com.telvonex.app.tools.base64.base64Tool
import com.telvonex.app.tools.blur.blurTool
import com.telvonex.app.tools.drawboard.drawBoardTool
import com.telvonex.app.tools.gradient.gradientTool
import com.telvonex.app.tools.gridpaint.gridPaintTool
import com.telvonex.app.tools.imagecolor.imageColorTool
import com.telvonex.app.tools.imagestitch.imageStitchTool
import com.telvonex.app.tools.mdcolor.mdColorTool
import com.telvonex.app.tools.medialink.mediaLinkTool
import com.telvonex.app.tools.mirage.mirageTool
import com.telvonex.app.tools.morse.morseTool
import com.telvonex.app.tools.numberscript.numberScriptTool
import com.telvonex.app.tools.qrcode.qrTool
import com.telvonex.app.tools.rc4.rc4Tool
import com.telvonex.app.tools.roundpic.roundPicTool
import com.telvonex.app.tools.shorturl.shortUrlTool
import com.telvonex.app.tools.sketch.sketchTool
import com.telvonex.app.tools.solidcolor.solidColorTool
import com.telvonex.app.tools.specialtext.specialTextTool
import com.telvonex.app.tools.textimage.textImageTool
import com.telvonex.app.tools.video.lossless.getVideoLosslessTool
import com.telvonex.app.tools.video.videoTool
import com.telvonex.app.tools.watermark.watermarkTool
import com.telvonex.app.tools.webcode.webCodeTool

/** 所有工具的注册表。 */
object ToolRegistry {

    // 各工具的稳定 id。
    const val MEDIA_LINK = "medialink"
    /**
     * Constant names need not match their values. For example, MIRAGE is stored as "hidden-image",
     * so any saved or passed id must use the value, not the name.
     */
    const val SHORT_URL = "shorturl"
    const val QR_CODE = "qrcode"
    const val NUMBER_SCRIPT = "number-script"
    const val BASE64 = "base64"
    const val RC4 = "rc4"
    const val MIRAGE = "hidden-image"
    const val MD_COLOR = "md-color"
    const val MORSE = "morse"
    const val SPECIAL_TEXT = "special-text"
    const val ARGB = "argb"
    const val GRADIENT = "gradient"
    const val IMAGE_COLOR = "image-color"
    const val WEB_CODE = "web-code"
    const val GRID_PAINT = "grid-paint"
    const val DRAW_BOARD = "draw-board"
    const val IMAGE_STITCH = "image-stitch"
    const val WATERMARK = "watermark"
    const val BLUR = "blur"
    const val ROUND_PIC = "round-pic"
    const val SKETCH = "sketch"
    const val SOLID_COLOR = "solid-color"
    const val TEXT_IMAGE = "text-image"
    const val VIDEO = "video"
    const val VIDEO_LOSSLESS = "video-lossless"

    /**
     * find returns the first match, so if two entries share an id, the one placed earlier in this
     * list wins and the later one can never be found.
     */
    val tools: List<ZTool> = listOf(
        getVideoLosslessTool(),
        videoTool, mediaLinkTool, shortUrlTool, qrTool, numberScriptTool, base64Tool, rc4Tool, mirageTool,
        mdColorTool, morseTool, specialTextTool, argbTool, gradientTool, imageColorTool, webCodeTool,
        gridPaintTool, drawBoardTool, imageStitchTool, watermarkTool, blurTool,
        roundPicTool, sketchTool, solidColorTool, textImageTool,
    )

    /**
     * A linear scan comparing each ZTool.id. An unknown or mistyped id returns null rather than
     * throwing, so every caller must handle a missing tool.
     */
    fun find(id: String): ZTool? = tools.firstOrNull { it.id == id }
}
