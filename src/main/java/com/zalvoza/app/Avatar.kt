/*
 * Profile pictures. Mine is the file "avatar" in the app's files (MainActivity's settings pick it); ChatHub
 * announces it by its hash, the first 32 lowercase hex characters of SHA-256 of the bytes, and stores a peer's
 * under files/avatars/<id>. ChatPage shows a peer's as a circle (or a placeholder per platform) and full size.
 */
package com.zalvoza.app

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.widget.ImageView
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Avatar {
    private fun hash(b: ByteArray) =
        ChatCrypto.hex(MessageDigest.getInstance("SHA-256").digest(b)).substring(0, 32)

    private fun peerFile(ctx: Context, id: String) = File(File(ctx.filesDir, "avatars"), id)

    /** My picture as (hash, bytes), or null when none is set. */
    @Throws(NoSuchAlgorithmException::class)
    fun mine(ctx: Context): Pair<String, ByteArray>? {
        val f = File(ctx.filesDir, "avatar")
        if (!f.isFile) return null
        val b = f.readBytes()
        return hash(b) to b
    }

    /** The hash of the peer's stored picture, "" when none is stored. */
    fun peerHash(ctx: Context, id: String): String = peerFile(ctx, id).takeIf { it.isFile }?.let { hash(it.readBytes()) } ?: ""

    /** Stores the peer's picture; an empty hash or null data deletes it. */
    @Throws(IOException::class)
    fun peerSave(ctx: Context, id: String, hash: String, data: ByteArray?) {
        val f = peerFile(ctx, id)
        if (hash.isEmpty() || data == null) { f.delete(); return }
        f.parentFile?.mkdirs()
        f.writeBytes(data)
    }

    private fun decode(f: File, maxPx: Int): Bitmap? {
        if (!f.isFile) return null
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        var s = 1
        while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= maxPx) s *= 2
        return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })
    }

    /** The peer's picture cut to a circle of [sizePx], or null when none is stored or it does not decode. */
    fun peerCircle(ctx: Context, id: String, sizePx: Int): Bitmap? {
        val b = decode(peerFile(ctx, id), sizePx) ?: return null
        val side = minOf(b.width, b.height)
        if (side <= 0) return null
        val sq = Bitmap.createScaledBitmap(Bitmap.createBitmap(b, (b.width - side) / 2, (b.height - side) / 2, side, side), sizePx, sizePx, true)
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(sq, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        Canvas(out).drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, p)
        return out
    }

    /** The peer's picture at screen size, for [show]. */
    fun viewPeer(ctx: Context, id: String): Bitmap? = decode(peerFile(ctx, id), ctx.resources.displayMetrics.widthPixels)

    /** Shows a picture full-screen; a tap closes it. */
    fun show(ctx: Context, bmp: Bitmap?) {
        if (bmp == null) return
        val d = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        d.setContentView(ImageView(ctx).apply {
            setBackgroundColor(Color.BLACK); setImageBitmap(bmp); scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { d.dismiss() }
        })
        d.show()
    }

    /** A device's placeholder face: its platform's icon (as on the home screen) centred on a clear square. */
    fun deviceFace(ctx: Context, platform: String, sizePx: Int): Bitmap {
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val kind = if (platform == "android" || platform == "windows") platform else "monitor"
        val s = sizePx / 2
        val v = IconView(ctx, kind, CC.AVATAR_FG)
        v.measure(View.MeasureSpec.makeMeasureSpec(s, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(s, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, s, s)
        val c = Canvas(out)
        c.translate((sizePx - s) / 2f, (sizePx - s) / 2f)
        v.draw(c)
        return out
    }
}
