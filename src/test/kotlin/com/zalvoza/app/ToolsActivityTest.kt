package com.zalvoza.app

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.SemanticsActions
import com.telvonex.app.tools.ToolRegistry
import com.telvonex.app.tools.ZTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsActivityTest {

    /** T0: the grid lists every tool, a tap opens it, back returns; shared text reaches the tool's ToolContext. */
    @Test
    fun gridOpensToolBackReturnsAndSharedTextReachesTheTool() {
        val link = "看看这个 https://example.com/a/very/long/path?x=1"
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        val controller = Robolectric.buildActivity(ToolsActivity::class.java, share).setup()
        val activity = controller.get()
        val ui = ComposeDriver(activity.window.decorView).apply { settle() }
        fun grid() = ui.withText("Zalvoza")                      // the grid's top bar

        fun scrollTo(i: Int) {
            ui.nodes().single { SemanticsActions.ScrollToIndex in it.config }
                .config[SemanticsActions.ScrollToIndex].action!!.invoke(i)
            ui.idle()
        }
        assertTrue(ToolRegistry.tools.isNotEmpty())
        ToolRegistry.tools.forEachIndexed { i, tool ->
            scrollTo(i)
            assertEquals(tool.title, 1, ui.withText(tool.title).size)
        }

        val tool = ToolRegistry.tools.first { !it.fullScreen }   // a tool shown under the host's top bar
        scrollTo(ToolRegistry.tools.indexOf(tool))
        ui.click(ui.withText(tool.title).single())
        ui.settle()
        assertTrue(grid().isEmpty())
        assertEquals(1, ui.withText(tool.title).size)            // the host's top bar
        ui.click(ui.described("返回").single())                   // the top bar's back arrow
        ui.settle()
        assertEquals(1, grid().size)

        ui.click(ui.withText(tool.title).single())
        ui.settle()
        activity.onBackPressedDispatcher.onBackPressed()          // system back (BackHandler)
        ui.settle()
        assertEquals(1, grid().size)
        assertTrue(ui.described("返回").isEmpty())

        // a tool hosted by ToolHost in this activity sees the shared text in its ToolContext until it consumes it,
        // as ShortUrlScreen does (WebToolsTest follows shared text into shorturl itself).
        val seen = mutableListOf<String?>()
        val probe = ZTool("probe", "probe", "", Icons.Filled.Info, { ctx ->
            seen += ctx.sharedText
            LaunchedEffect(ctx.sharedText) { if (ctx.sharedText != null) ctx.consumeSharedText() }
        })
        activity.setContent { ToolHost(probe) {} }
        ui.settle()
        assertEquals(link, seen.first())
        assertEquals(null, seen.last())
        controller.pause().stop().destroy()                       // else the probe goes on consuming shared text
        ui.idle()                                                 // in later tests
    }
}
