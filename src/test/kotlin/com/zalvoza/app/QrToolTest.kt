/*
 * Drives the QR tool in ToolsActivity through its Compose semantics: input errors, generating,
 * saving to MediaStore, sharing, and scanning from a picked photo. The save is checked by querying
 * the saved image, decoding it and running QrDecoder on it. That same Uri is then fed back as the
 * picked photo, so one image covers both save and scan. ImageDecoderFdShadow lets such Uris decode
 * to real pixels.
 */
package com.zalvoza.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telvonex.app.tools.qrcode.data.toLuminanceSource
import com.telvonex.app.tools.qrcode.logic.QrDecoder
import com.telvonex.app.tools.qrcode.qrTool
import com.zalvoza.stubs.MediaProviderStub
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ImageDecoderFdShadow::class])
class QrToolTest {

    /** T14: generate, save, share; scan a photo with and without a code; empty and over-long input. */
    @Test
    fun generateSaveShareAndScanFromPhoto() {
        // Registered before the activity exists, so the save and the later query both reach it.
        MediaProviderStub.register()
        val activity = Robolectric.buildActivity(ToolsActivity::class.java).setup().get()
        val ui = ComposeDriver(activity.window.decorView).apply { settle() }
        fun s(id: Int, vararg args: Any) = activity.getString(id, *args)
        // Polls for up to 20 seconds of wall time. Each round advances the main looper by 100 ms
        // and sleeps 10 ms so work off the main thread can finish. On timeout, it lists every text
        // on screen.
        fun waitFor(what: String, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                if (cond()) return
                Thread.sleep(10)
            }
            error("timed out waiting for $what; on screen: " + ui.nodes().flatMap { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } })
        }
        // a text field merges its label and supporting text into one node: look in every node's texts
        fun shows(text: String) = ui.nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        ui.click(ui.withText(qrTool.title).single())
        ui.settle()
        // The lambdas look the node up on each use, because recomposition can replace it; the text
        // field is the only node that accepts SetText.
        val field = { ui.nodes().single { SemanticsActions.SetText in it.config } }
        val generate = { ui.click(ui.withText(s(R.string.action_generate)).single()) }

        generate()
        waitFor("empty error") { shows(s(R.string.error_empty)) }
        ui.typeInto(field(), "a".repeat(3000))
        generate()
        // The too-long error carries the length, 3000, as its argument.
        waitFor("too-long error") { shows(s(R.string.error_too_long, 3000)) }

        val link = "https://example.com/qr?id=42"
        ui.typeInto(field(), link)
        generate()
        waitFor("the QR image") { ui.described(s(R.string.cd_qr_image)).isNotEmpty() }

        // save: the PNG lands in the media stand-in and decodes back to the typed text
        ui.click(ui.withText(s(R.string.action_save_image)).single())
        waitFor("saved message") { shows(s(R.string.msg_saved_gallery)) }
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The first row's id is appended to the collection Uri to get the saved image's own Uri.
        val saved = activity.contentResolver.query(images, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { c -> assertTrue(c.moveToFirst()); Uri.withAppendedPath(images, c.getLong(0).toString()) }
        val png = activity.contentResolver.openInputStream(saved)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(QrDecoder.Outcome.Found(link), QrDecoder.decode(png.toLuminanceSource()))

        // share: the chooser carries the FileProvider Uri of the written file
        ui.click(ui.withText(s(R.string.action_share_image)).single())
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept once found.
        waitFor("share intent") { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The file travels as EXTRA_STREAM inside the chooser's wrapped EXTRA_INTENT.
        val stream = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.zalvoza.app.fileprovider", stream.authority)
        // The Uri's last segment names the written file under cache/shared.
        assertTrue(File(activity.cacheDir, "shared/" + stream.lastPathSegment).length() > 0)

        // scan: no camera here, so the panel says so and offers a photo
        ui.click(ui.nodes().first { n -> ui.text(n).startsWith(s(R.string.scan_camera_title)) && SemanticsActions.OnClick in n.config })
        assertTrue(shows(s(R.string.scan_no_camera)))
        // Peeks the pending photo request without removing it, then answers it with RESULT_OK and
        // the Uri as data.
        fun pickPhoto(uri: Uri) {
            ui.click(ui.withText(s(R.string.action_scan_from_photo)).single())
            val request = shadowOf(activity).peekNextStartedActivityForResult()
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pickPhoto(saved)
        waitFor("result card") { shows(s(R.string.result_web_note)) }
        assertTrue(shows(link) && shows(s(R.string.kind_web)) && shows(s(R.string.result_host, "example.com")))

        val blank = File(activity.cacheDir, "blank.png")
        blank.outputStream().use {
            // Every pixel is -1, which is opaque white in ARGB, so the PNG holds no code.
            Bitmap.createBitmap(IntArray(200 * 200) { -1 }, 200, 200, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        ui.click(ui.withText(s(R.string.action_rescan)).single())
        pickPhoto(Uri.fromFile(blank))
        waitFor("not-found message") { shows(s(R.string.msg_photo_qr_not_found)) }
    }
}

/**
 * Robolectric 4.18.1's ImageDecoder shadow lacks SDK 35's nCreate(FileDescriptor, long, ...), so a seekable Uri
 * (a gallery or file Uri) decodes to a null decoder. This hands the descriptor's bytes to its byte-array path, which
 * decodes real pixels in LEGACY mode.
 */
@Implements(ImageDecoder::class, isInAndroidSdk = false)
class ImageDecoderFdShadow : ShadowImageDecoder() {
    companion object {
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder =
            FileInputStream(fd).readBytes().let { nCreate(it, 0, it.size, preferAnimation, source) }
    }
}
