/*
 * Context helpers for saving a bitmap into the shared picture collection (Pictures/<folder>) and handing a
 * content Uri to the system share sheet. saveBitmapToGallery writes the encoded bytes through Storage.insert
 * (pending row, write, publish); on any failure the row is removed and it returns null.
 */
package com.telvonex.app.core.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import com.telvonex.app.core.Kind
import com.telvonex.app.core.Storage

fun Context.saveBitmapToGallery(bitmap: Bitmap, mime: String, folder: String): Uri? {
    val jpeg = mime == "image/jpeg"
    val format = if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
    return try {
        Storage.insert(this, "img_${System.currentTimeMillis()}.${if (jpeg) "jpg" else "png"}", mime, Kind.IMAGE,
            "${Environment.DIRECTORY_PICTURES}/$folder") { check(bitmap.compress(format, 95, it)) }
    } catch (e: Exception) {
        null
    }
}

/** Opens the share sheet for [uri]; false when no app takes it. */
fun Context.shareUri(uri: Uri, mime: String): Boolean = IntentUtil.shareImage(this, uri, null, mime)
