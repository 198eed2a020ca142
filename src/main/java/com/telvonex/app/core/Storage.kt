/*
 * Saves finished files into the shared media collections, in the app's folder (FOLDER) of each: videos to
 * Movies/, pictures to Pictures/, audio to Music/. insert (also the bitmap saver's) adds the row pending, lets the
 * caller fill it, then publishes it; a failure removes the row again. mimeOf and extOf share one extension table.
 */
package com.telvonex.app.core

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.OutputStream

object Storage {
    const val FOLDER = "瞬流"

    private val MIMES = linkedMapOf(
        "mp4" to "video/mp4", "mov" to "video/quicktime", "webm" to "video/webm",
        "jpg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp", "gif" to "image/gif",
        "m4a" to "audio/mp4", "mp3" to "audio/mpeg", "aac" to "audio/aac",
    )

    fun mimeOf(ext: String, kind: Kind): String = MIMES[ext.lowercase()] ?: when (kind) {
        Kind.VIDEO -> "video/mp4"; Kind.IMAGE -> "image/jpeg"; Kind.AUDIO -> "audio/mp4"
    }

    /** The extension of a Content-Type such as "video/mp4; charset=..."; null when the table lacks it. */
    fun extOf(contentType: String?): String? {
        val mime = contentType?.substringBefore(';')?.trim()?.lowercase() ?: return null
        return MIMES.entries.firstOrNull { it.value == mime }?.key ?: if (mime == "audio/x-m4a") "m4a" else null
    }

    private fun dir(kind: Kind) = when (kind) {
        Kind.VIDEO -> Environment.DIRECTORY_MOVIES
        Kind.IMAGE -> Environment.DIRECTORY_PICTURES
        Kind.AUDIO -> Environment.DIRECTORY_MUSIC
    }

    fun folderLabel(kind: Kind): String = "${dir(kind)}/$FOLDER"

    fun save(ctx: Context, file: File, name: String, mime: String, kind: Kind): Uri =
        insert(ctx, name, mime, kind, folderLabel(kind)) { out -> file.inputStream().use { it.copyTo(out) } }

    /** Inserts a pending row under [relativePath], lets [write] fill it and publishes it; a failure removes the row. */
    fun insert(ctx: Context, name: String, mime: String, kind: Kind, relativePath: String, write: (OutputStream) -> Unit): Uri {
        val collection = when (kind) {
            Kind.VIDEO -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            Kind.IMAGE -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            Kind.AUDIO -> MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: throw IOException("无法在相册中创建文件")
        try {
            resolver.openOutputStream(uri)?.use(write) ?: throw IOException("无法写入相册文件")
            if (resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null) < 1)
                throw IOException("无法发布到相册")
            return uri
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }
}
