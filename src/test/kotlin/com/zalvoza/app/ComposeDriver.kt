package com.zalvoza.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Drives Compose through the window's AndroidComposeView (ViewRootForTest) and its semantics tree, the way
 * ui-test does internally (ui-test-junit4 is not served from Maven Central). From the build recipe's example.
 */
class ComposeDriver(private val decorView: View) {
    private val root: ViewRootForTest = find(decorView) ?: error("no AndroidComposeView in the window")

    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    /**
     * Runs what is due on the main looper, then Compose's measure and layout (Robolectric draws no frames, and
     * lazy lists compose their items while measuring), then what that posted.
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        root.measureAndLayoutForTest()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** lets running animations (e.g. the tools screen's AnimatedContent) finish */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idle()
    }

    /** merged semantics tree, like onNode(...) with useUnmergedTree = false */
    fun nodes(): List<SemanticsNode> = root.semanticsOwner.rootSemanticsNode.flatten()

    fun tagged(tag: String) = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun text(n: SemanticsNode): String =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: ""

    fun withText(s: String) = nodes().filter { text(it) == s }

    fun described(s: String) =
        nodes().filter { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(s) == true }

    fun typeInto(n: SemanticsNode, s: String) {
        assertTrue(n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(s)))
        idle()
    }

    fun click(n: SemanticsNode) {
        assertTrue(n.config[SemanticsActions.OnClick].action!!.invoke())
        idle()
    }
}
