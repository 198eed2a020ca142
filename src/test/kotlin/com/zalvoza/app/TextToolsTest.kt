/*
 * Each test builds a new ToolsActivity, taps a tool's title in the grid and drives the tool's
 * Compose UI through ComposeDriver. It types into the i-th editable node, taps by label and checks
 * the shown text, the clipboard, a toast or a snackbar. The helpers all use the activity and ui
 * set by open(), so open() must run first in each test. Expected outputs are fixed results of
 * standard encodings.
 */
package com.zalvoza.app

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** T1, T2, T5, T9, T12, T13, T15, T20: each text tool opened from ToolsActivity's grid, driven with typed input. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")   // tall enough that each tool's whole list is composed
class TextToolsTest {
    private lateinit var activity: ToolsActivity
    private lateinit var ui: ComposeDriver

    /**
     * Rebuilds the activity on each call, so each tool starts from its grid entry with empty
     * input.
     */
    private fun open(title: String) {
        activity = Robolectric.buildActivity(ToolsActivity::class.java).setup().get()
        ui = ComposeDriver(activity.window.decorView).apply { settle() }
        ui.click(ui.withText(title).single())
        ui.settle()
    }

    /**
     * Takes the i-th node that accepts SetText, in the order nodes() returns; fewer fields throws
     * an IndexOutOfBoundsException.
     */
    private fun field(i: Int = 0) = ui.nodes().filter { SemanticsActions.SetText in it.config }[i]
    /**
     * Uses first() because a label can appear more than once.
     */
    private fun tap(label: String) = ui.click(ui.withText(label).first()).also { ui.settle() }
    private fun type(s: String, i: Int = 0) = ui.typeInto(field(i), s).also { ui.settle() }
    private fun shown(s: String) = ui.withText(s).isNotEmpty()
    /**
     * An empty clipboard yields the string "null", because toString() is called on a nullable
     * value.
     */
    private fun clip() = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** the snackbar's text; dismisses it so that a queued one can show */
    private fun snack(): String {
        ui.settle()
        // The snackbar is the first node with a Dismiss action; its text joins every node in its
        // subtree, depth-first.
        val bar = ui.nodes().first { SemanticsActions.Dismiss in it.config }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val text = all(bar).joinToString("") { ui.text(it) }
        // Dismissing it lets a queued snackbar show for the next call.
        bar.config[SemanticsActions.Dismiss].action!!.invoke()
        ui.settle()
        return text
    }

    @Test fun base64EncodesChineseInUtf8AndGbkAndDecodesBack() {
        open("Base64加解密")
        tap("加密")
        assertEquals("请先输入内容", toast())
        type("你好世界")
        tap("加密")
        // Four Chinese characters are 12 bytes in UTF-8, so they give 16 Base64 characters with no
        // padding.
        assertTrue(shown("5L2g5aW95LiW55WM"))
        tap("GBK")
        tap("加密")
        // In GBK they are 8 bytes, so the result is 12 characters ending in one "=".
        assertTrue(shown("xOO6w8rAvec="))
        tap("复制结果")
        assertEquals("xOO6w8rAvec=", clip())
        assertEquals("已复制", toast())
        type("xOO6w8rAvec=")
        tap("解密")
        assertTrue(shown("你好世界"))
        type("a*b")
        tap("解密")
        // "*" is outside the Base64 alphabet.
        assertEquals("解密失败：不是有效的 Base64", toast())
    }

    @Test fun rc4WithAKeyRoundTripsInHexAndBase64() {
        open("RC4加解密")
        type("密文测试", 0)
        tap("加密")
        // With the key field still empty, the tool refuses to encrypt.
        assertEquals("请输入文本和密钥", toast())
        type("k1", 1)
        tap("加密")
        // 24 hex digits are 12 bytes, the same length as the UTF-8 input, because RC4 is a stream
        // cipher.
        assertTrue(shown("4e708c61314e498406a71bc9"))
        type("4e708c61314e498406a71bc9", 0)
        tap("解密")
        assertTrue(shown("密文测试"))
        tap("Base64")
        type("密文测试", 0)
        tap("加密")
        // The same 12 bytes make 16 Base64 characters.
        assertTrue(shown("TnCMYTFOSYQGpxvJ"))
        tap("复制结果")
        assertEquals("TnCMYTFOSYQGpxvJ", clip())
        type("TnCMYTFOSYQGpxvJ", 0)
        tap("解密")
        assertTrue(shown("密文测试"))
    }

    @Test fun morseEncodesAndDecodesAndCopies() {
        open("摩斯电码")
        tap("编码")
        assertEquals("请先输入内容", snack())
        type("SOS help")
        tap("编码")
        // Letters are separated by spaces and words by " / ".
        assertTrue(shown("... --- ... / .... . .-.. .--."))
        tap("复制结果（长按也行）")
        assertEquals("... --- ... / .... . .-.. .--.", clip())
        assertEquals("已复制", snack())
        tap("电码 → 文字")
        type("... --- ... / .... ..")
        tap("解码")
        // Decoding gives upper-case letters.
        assertTrue(shown("SOS HI"))
    }

    @Test fun numberScriptTurnsH2OToSubscript() {
        open("数字上下标")
        assertTrue(shown("输入数字、+ - ( )，这里显示转换结果"))
        type("H2O")
        // Superscript is the default mode, so only the digit changes.
        assertTrue(shown("H²O"))
        tap("下标")
        assertTrue(shown("H₂O"))
        tap("复制结果")
        assertEquals("H₂O", clip())
        assertEquals("已复制", snack())
    }

    @Test fun specialTextListsStylesAndMakesAFancyText() {
        open("特殊文本生成")
        assertTrue(shown("输入文字后，这里列出各种样式"))
        type("CHh")                                         // letters whose styled forms sit in the letterlike block
        assertTrue(shown("ℂℍ𝕙")); assertTrue(shown("𝐶𝐻ℎ"))   // double-struck, italic
        type("Ab1")
        assertTrue(shown("𝐀𝐛𝟏"))                          // the first style, bold
        tap("复制")
        assertEquals("𝐀𝐛𝟏", clip())
        assertEquals("已复制", snack())
        tap("生成花样文本")
        tap("7")                                           // STRIKETHROUGH, whose label is a hidden string
        tap("转换")
        // U+0336 is the combining long stroke overlay; eight copies go before, between and after
        // each character.
        val s = "\u0336".repeat(8)
        assertTrue(shown("${s}A${s}b${s}1$s"))
        tap("复制结果")
        assertEquals("${s}A${s}b${s}1$s", clip())
    }

    @Test fun mdColorShowsAFamilysShadesAndCopiesAHex() {
        open("MD配色参考")
        assertTrue(shown("红 · Red"))
        ui.click(ui.withText("蓝Blue#2196F3").single())
        assertTrue(shown("蓝 · Blue"))
        // A family shows 14 shade rows, such as "500#2196F3" and "A400#2979FF".
        assertEquals(14, ui.nodes().count { ui.text(it).matches(Regex("A?\\d+#[0-9A-F]{6}")) })
        ui.click(ui.withText("A400#2979FF").single())
        assertEquals("#2979FF", clip())
        assertEquals("已复制 #2979FF", snack())
    }

    @Test fun argbParsesHexIntoTheChannelsAndCopies() {
        open("Argb配色")
        // The default colour is shown before any parse.
        assertTrue(shown("rgba(244, 67, 54, 1.00)"))
        tap("解析")
        // Parsing the empty field fails with the format hint.
        assertTrue(shown("色值格式不对：用 #RRGGBB 或 #AARRGGBB"))
        type("#802196f3")
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)   // a decimal comma must not reach the CSS
        // 0x80 is 128, and 128/255 is about 0.502, so alpha prints as 0.50 with a dot even in a
        // German locale.
        try { tap("解析"); assertTrue(shown("rgba(33, 150, 243, 0.50)")) } finally { Locale.setDefault(locale) }
        assertTrue(shown("A：128"))
        tap("复制 #802196F3")
        assertEquals("#802196F3", clip())
        assertEquals("已复制到剪贴板", snack())
    }

    @Test fun gradientTakesTwoEqualStopsAndCopiesItsCss() {
        open("渐变色调色")
        assertTrue(shown("linear-gradient(90deg, #F44336 0%, #2196F3 100%)"))
        tap("添加色点")
        // Each new stop is white at 50%, and they sit between the default end stops.
        tap("添加色点")                                  // two white stops at 50%: rows keyed by index
        // Field 0 is the first stop, which turns from #F44336 to #00FF00.
        type("#00ff00", 0)
        val css = "linear-gradient(90deg, #00FF00 0%, #FFFFFF 50%, #FFFFFF 50%, #2196F3 100%)"
        assertTrue(shown(css))
        tap("复制 CSS")
        assertEquals(css, clip())
    }
}
