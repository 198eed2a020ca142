/*
 * Context helpers for saving a bitmap into the shared picture collection (Pictures/<folder>) and handing a
 * content Uri to the system share sheet. saveBitmapToGallery inserts a pending MediaStore row, writes the
 * encoded bytes and publishes the row; on any failure it removes the row and returns null.
 */
package com.telvonex.app.core.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

fun Context.saveBitmapToGallery(bitmap: Bitmap, mime: String, folder: String): Uri? {
    val jpeg = mime == "image/jpeg"
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "img_${System.currentTimeMillis()}.${if (jpeg) "jpg" else "png"}")
        put(MediaStore.Images.Media.MIME_TYPE, mime)
        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$folder")
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
        ?: return null
    return try {
        val format = if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        check(contentResolver.openOutputStream(uri)?.use { bitmap.compress(format, 95, it) } == true)
        check(contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null) > 0)
        uri
    } catch (e: Exception) {
        runCatching { contentResolver.delete(uri, null, null) }
        null
    }
}

/** Opens the share sheet for [uri]; false when no app takes it. */
fun Context.shareUri(uri: Uri, mime: String): Boolean = IntentUtil.shareImage(this, uri, null, mime)
