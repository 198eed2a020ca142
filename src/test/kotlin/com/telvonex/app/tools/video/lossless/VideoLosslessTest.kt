/*
 * Tests the lossless video tool's merge and trim under Robolectric, using a MediaExtractor shadow
 * that gives samples times and sync flags. clip registers a two-track file whose samples are short
 * tagged strings. The saved output can then be read back as text, showing which samples were
 * copied, from which clip and in what order. pick answers the activity's picker request, saved
 * polls MediaStore until the output appears, and ComposeDriver drives the UI.
 */
package com.telvonex.app.tools.video.lossless

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import com.telvonex.app.core.Storage
import com.zalvoza.app.ComposeDriver
import com.zalvoza.app.ToolsActivity
import com.zalvoza.stubs.MediaProviderStub
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's MediaExtractor shadow with sample times and sync flags, which it lacks: a track's samples are
 * KEY_MAX_INPUT_SIZE bytes each, sample i starts at i seconds, and video samples are sync samples every 2 s.
 */
@Implements(MediaExtractor::class)
class TimedExtractor : ShadowMediaExtractor() {
    /**
     * ShadowMediaExtractor keeps the selected track and each track's byte read position in private
     * fields, so they are read by reflection.
     */
    private fun sel(): Int = ReflectionHelpers.getField(this, "selectedTrackIndex")
    private fun positions(): IntArray = ReflectionHelpers.getField(this, "trackSampleReadPositions")
    /**
     * Every sample is KEY_MAX_INPUT_SIZE bytes (3 in clip), so a byte position divided by it gives
     * the sample index.
     */
    private fun size() = getTrackFormat(sel()).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
    private fun isVideo() = getTrackFormat(sel()).getString(MediaFormat.KEY_MIME)!!.startsWith("video/")
    /**
     * Byte position 9 with size 3 is sample 3, so its time is 3,000,000 µs.
     */
    @Implementation fun getSampleTime(): Long = positions()[sel()] / size() * 1_000_000L
    /**
     * Audio samples are always sync. A video sample is sync only when its index is even: byte
     * positions 0, 6 and 12 hold samples 0, 2 and 4.
     */
    @Implementation fun getSampleFlags(): Int =
        if (!isVideo() || positions()[sel()] / size() % 2 == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    @Implementation fun seekTo(timeUs: Long, mode: Int) {
        // Seeks to the whole second, rounded down to an even second on video so it lands on a sync
        // sample. For example, 3,000,000 µs gives byte 6 (sample 2) on video and byte 9 (sample 3)
        // on audio. The mode is ignored.
        val i = (timeUs / 1_000_000L).toInt().let { if (isVideo()) it - it % 2 else it }
        positions()[sel()] = i * size()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp", shadows = [TimedExtractor::class])
class VideoLosslessTest {
    private val app = RuntimeEnvironment.getApplication()

    /** a 6 s clip: video samples "<v>0,".."<v>5," and audio samples "<a>0;".."<a>5;" */
    private fun clip(name: String, v: Char, a: Char): Uri {
        // The extractor's samples for this Uri come from the addTrack calls below; the file only
        // gives the Uri something to point at.
        val uri = Uri.fromFile(File(app.cacheDir, name).apply { writeText("sample") })
        // Every sample is three bytes. In clip a, video sample 2 is "a2," and audio sample 2 is
        // "x2;", and the separator picks the letter. The 6 s duration matches six one-second
        // samples.
        fun track(format: MediaFormat, sep: Char) = ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri),
            format.apply { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 3); setLong(MediaFormat.KEY_DURATION, 6_000_000L) },
            (0..5).joinToString("") { "${if (sep == ',') v else a}$it$sep" }.toByteArray())
        track(MediaFormat.createVideoFormat("video/avc", 320, 240), ',')
        track(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ';')
        return uri
    }

    private fun dismissSnackbar(ui: ComposeDriver) {
        // Invokes the Dismiss semantics action directly, then settles, so the next edits start
        // without the error showing.
        ui.nodes().first { SemanticsActions.Dismiss in it.config }.config[SemanticsActions.Dismiss].action!!.invoke()
        ui.settle()
    }

    /** the bytes of the video saved under a name starting with [name], once there (Movies/ and the app's folder) */
    private fun saved(ui: ComposeDriver, name: String): String {
        // Polls up to 500 rounds, checking every video row for a display name with the given
        // prefix.
        val uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        repeat(500) {
            app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use { c ->
                while (c.moveToNext()) if (c.getString(1).startsWith(name)) {
                    assertEquals("Movies/${Storage.FOLDER}/", c.getString(2))
                    // The row's _ID appended to the collection Uri opens the saved item, and its
                    // bytes decode as text because every sample is ASCII.
                    return app.contentResolver.openInputStream(Uri.withAppendedPath(uri, c.getString(0)))!!.use { String(it.readBytes()) }
                }
            }
            // Between polls, the main looper's clock and real time both advance, so the background
            // write can finish and be inserted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            ui.idle()
            Thread.sleep(10)
        }
        // Gives up after 500 rounds, at least 5 s of sleeping.
        throw AssertionError("nothing saved as $name")
    }

    private fun pick(activity: Activity, result: Intent) {
        // The tool opened its picker for a result. Answering that recorded request with RESULT_OK
        // runs the activity's result handling with the chosen Uri or Uris.
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    /** T22: merge two clips in the order set in the list, reject an invalid range, trim from the sync sample. */
    @Test
    fun mergesAndTrimsSampleClipsAndRejectsAnInvalidRange() {
        MediaProviderStub.register()
        val a = clip("a.mp4", 'a', 'x')
        val b = clip("b.mp4", 'b', 'y')
        val activity = Robolectric.buildActivity(ToolsActivity::class.java).setup().get()
        val ui = ComposeDriver(activity.window.decorView).apply { settle() }
        ui.click(ui.withText("无损视频").single())
        ui.settle()

        ui.click(ui.withText("选择视频（可多选）").single())
        // Both Uris arrive in ClipData, as a multi-select picker returns them, with a first and b
        // second.
        pick(activity, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        ui.idle()
        assertEquals(1, ui.withText("1. a.mp4").size)
        ui.click(ui.described("下移").first())                        // b before a
        assertEquals(1, ui.withText("1. b.mp4").size)
        ui.click(ui.withText("开始合并").single())
        // The output holds each clip's video samples, then its audio samples, with clips in list
        // order. All six samples of each track are kept because nothing is cut.
        assertEquals("b0,b1,b2,b3,b4,b5,y0;y1;y2;y3;y4;y5;a0,a1,a2,a3,a4,a5,x0;x1;x2;x3;x4;x5;", saved(ui, "合并_"))

        ui.click(ui.withText("截取").single())
        ui.click(ui.withText("选择视频").single())
        pick(activity, Intent().setData(a))
        ui.idle()
        // The first two editable fields are the start and end times.
        val (start, end) = ui.nodes().filter { SemanticsActions.SetText in it.config }
        ui.typeInto(start, "00:05")
        ui.typeInto(end, "00:03")
        ui.click(ui.withText("无损截取").single())
        assertEquals(1, ui.withText("请填写有效时间，结束时间须晚于开始时间").size)
        dismissSnackbar(ui)
        ui.typeInto(ui.nodes().filter { SemanticsActions.SetText in it.config }[0], "00:03")
        ui.typeInto(ui.nodes().filter { SemanticsActions.SetText in it.config }[1], "00:05")
        // With start 3 s and end 5 s, the video seek lands on sample 2. Audio is also taken from 2
        // s, as x2 shows, and each track keeps samples 2 to 4.
        ui.click(ui.withText("无损截取").single())
        // the cut starts at the video's sync sample at 2 s; samples from 5 s on are past the end
        assertEquals("a2,a3,a4,x2;x3;x4;", saved(ui, "a_截取"))
    }

    @Test
    fun parseTimeUsReadsMinutesSecondsAndHours() {
        // Minutes and seconds: 1 min 30 s is 90 s, or 90,000,000 µs.
        assertEquals(90_000_000L, VideoLosslessProcessor.parseTimeUs("01:30"))
        // Hours, minutes and seconds: 3600 + 120 + 3 = 3723 s, with the surrounding spaces
        // trimmed.
        assertEquals(3_723_000_000L, VideoLosslessProcessor.parseTimeUs(" 1:02:03 "))
        // The first field is not capped at 59: 100 minutes is 6000 s.
        assertEquals(6_000_000_000L, VideoLosslessProcessor.parseTimeUs("100:00"))
        // Each of these gives null: a bare number, a seconds or minutes field of 60, letters, a
        // negative, an empty field and four parts.
        for (bad in listOf("", "90", "1:60", "1:60:00", "a:10", "1:-5", "1::2", "1:2:3:4"))
            assertNull(bad, VideoLosslessProcessor.parseTimeUs(bad))
    }
}
