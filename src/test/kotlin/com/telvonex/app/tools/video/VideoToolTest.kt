/*
 * Drives the video tool's UI end to end under Robolectric, from ToolsActivity through parse,
 * download and save. The share text comes from the clipboard and is parsed against the local
 * server. The chosen video is downloaded through DownloadService into MediaStore. The parse and
 * the download run off the main thread while the main looper stays paused between idles, so the
 * test polls shared state with waitFor: Compose nodes, DownloadCenter.tasks and the shadow
 * NotificationManager.
 */
package com.telvonex.app.tools.video

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.telvonex.app.core.Storage
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.tools.video.download.DlState
import com.telvonex.app.tools.video.download.DownloadCenter
import com.telvonex.app.tools.video.download.DownloadService
import com.zalvoza.app.ComposeDriver
import com.zalvoza.app.ToolsActivity
import com.zalvoza.stubs.MediaProviderStub
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class VideoToolTest {

    /** idles the main looper (clock included) while background work runs, until [done] holds */
    private fun ComposeDriver.waitFor(what: String, done: () -> Boolean) {
        // Each of the 1000 rounds sleeps 10 ms of real time, so background work gets at least 10 s
        // before the timeout.
        repeat(1000) {
            // Advancing the paused clock lets delayed main-thread posts run, not only those
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** T23: a Kuaishou share text parses; its video downloads into the gallery under DownloadService; a bad link fails. */
    @Test
    fun shareTextParsesDownloadsWithNotificationAndBadLinkShowsError() {
        val port = VideoSites.port
        val app = RuntimeEnvironment.getApplication()
        // The download writes through app.contentResolver and the test queries it afterwards, so a
        // provider must be registered before either happens.
        MediaProviderStub.register()
        val share = "看看这个日落 https://v.kuaishou.com:$port/f/3xsunset 复制此链接，打开快手"
        // The clipboard is filled before the activity starts, because the field is pasted from it
        // on entry.
        ClipboardUtil.copyText(app, share)
        val activity = Robolectric.buildActivity(ToolsActivity::class.java).setup().get()
        val ui = ComposeDriver(activity.window.decorView).apply { settle() }
        ui.click(ui.withText("视图解析").single())
        ui.settle()
        val field = ui.nodes().single { SemanticsActions.SetText in it.config }
        assertEquals(share, field.config[SemanticsProperties.EditableText].text)   // pasted from the clipboard on entry

        ui.click(ui.withText("解析").single())
        ui.waitFor("the parse result") { ui.withText("海边日落 #旅行").isNotEmpty() }
        assertEquals(1, ui.withText("快手 · 小林同学 · 0:15").size)
        assertEquals(1, ui.withText("下载封面").size)
        assertEquals(1, ui.withText("无水印原画 · mp4").size)

        ui.click(ui.withText("下载").single())
        // Under Robolectric, clicking download only records the service start. The test builds the
        // service itself from that intent, so that its onCreate and onStartCommand run.
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("准备下载…", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))
        val nm = app.getSystemService(NotificationManager::class.java)
        val texts = mutableSetOf<String>()
        val progress = mutableSetOf<Float>()
        // Re-reads the shared task list on every call, so each poll sees the task's latest
        // progress and state.
        val task = { DownloadCenter.tasks.value.first() }
        ui.waitFor("the download") {
            // Notification 1001 is sampled on every poll, and the set gathers whichever texts were
            // showing while the download ran.
            shadowOf(nm).getNotification(1001)?.let { texts += it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
            progress += task().progress
            task().state == DlState.DONE
        }
        // At least one sample must lie strictly between 0 and 1, so progress is reported in steps
        // and does not jump straight to done.
        assertTrue(progress.toString(), progress.any { it > 0f && it < 1f })
        // The percentage must be 1 to 99, never 0 or 100.
        assertTrue(texts.toString(), texts.any { Regex("正在下载 1 个任务 · [1-9][0-9]?%").matches(it) })
        ui.waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
        // Once the service has stopped itself, its notification is gone.
        assertNull(shadowOf(nm).getNotification(1001))
        assertEquals(1, ui.withText("无水印原画 · 已保存到 Movies/${Storage.FOLDER}").size)

        val saved = Uri.parse(task().uri)
        // The saved bytes are compared with a fresh fetch of the same media from the local server.
        val media = URL("https://www.kuaishou.com:$port/media/3xq8vn2kd9sunset.mp4").readBytes()
        assertArrayEquals(media, app.contentResolver.openInputStream(saved)!!.use { it.readBytes() })
        app.contentResolver.query(saved, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!
            .use { it.moveToFirst(); assertEquals(listOf("海边日落 #旅行.mp4", "Movies/${Storage.FOLDER}/"), listOf(it.getString(0), it.getString(1))) }

        // Typing into the field replaces the share text, and the new link's page yields no video
        // data, which shows as an error line.
        ui.typeInto(ui.nodes().single { SemanticsActions.SetText in it.config }, "https://v.kuaishou.com:$port/f/gone")
        ui.click(ui.withText("解析").single())
        ui.waitFor("the error") { ui.nodes().any { ui.text(it).startsWith("快手：快手页面没有返回视频数据") } }
    }
}
