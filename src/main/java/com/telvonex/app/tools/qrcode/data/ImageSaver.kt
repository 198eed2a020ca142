/*
 * Writes a bitmap as PNG to one of three places: the shared picture collection through MediaStore,
 * a content Uri the caller picked, or a cache file exposed through FileProvider for sharing. All
 * three go through writePng, so encoding and stream failures surface as IOException. The gallery
 * path inserts a pending row, writes the bytes, then publishes the row; any failure along the way
 * deletes the row again.
 */
package com.telvonex.app.tools.qrcode.data

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * "文件 I/O" 层：把二维码位图写到相册、用户所选位置或临时文件。
 */
object ImageSaver {

    /** 相册相对目录：图片库内可见的文件夹名。 */
    const val GALLERY_FOLDER = "瞬流"

    /** 分享用临时文件所在的缓存子目录。 */
    private const val SHARE_DIR = "shared"

    /**
     * 把位图以 PNG 保存到相册；失败抛 [IOException]。
     */
    fun saveToGallery(
        context: Context,
        bitmap: Bitmap,
        baseName: String,
    ): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$baseName.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$GALLERY_FOLDER")
            // While pending, the new entry stays hidden from other apps until the bytes are
            // complete.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // insert returns null when the provider refuses the row; that case becomes an IOException
        // before anything is written.
        val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: throw IOException("无法在相册中创建文件")
        try {
            // use closes the stream before publishing, so the file is complete when IS_PENDING is
            // cleared; a null stream becomes an IOException.
            resolver.openOutputStream(uri)?.use { writePng(bitmap, it) }
                ?: throw IOException("无法写入相册文件")
            // Clearing first makes the update change only IS_PENDING, leaving name, type and path
            // as inserted.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            // IS_PENDING 为 0 时 update 影响 1 行；若提交失败，文件会始终带着 pending 标志，
            // 在系统相册里不可见 —— 必须确认成功并清理残留，避免「显示保存成功却看不到图片」。
            if (resolver.update(uri, values, null, null) < 1) {
                throw IOException("无法把图片发布到相册(IS_PENDING 更新未生效)")
            }
            return uri
        } catch (e: Exception) {
            // 不留下 pending 残留的孤儿记录，失败时整体回滚。
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    /** 把位图以 PNG 写入 [uri]；失败抛 [IOException]。 */
    fun writeToUri(
        context: Context,
        uri: Uri,
        bitmap: Bitmap,
    ) {
        // The target Uri belongs to the caller, so nothing is deleted here on failure.
        context.contentResolver.openOutputStream(uri)?.use { writePng(bitmap, it) }
            ?: throw IOException("无法写入所选位置")
    }

    /**
     * 把位图写入缓存目录并经 [FileProvider] 暴露为可分享的内容 [Uri]；
     * getUriForFile 可能抛 IllegalArgumentException（配置与路径不符）。
     */
    fun writeShareFile(
        context: Context,
        bitmap: Bitmap,
        baseName: String,
    ): Uri {
        val dir = File(context.cacheDir, SHARE_DIR)
        if (!dir.exists() && !dir.mkdirs()) throw IOException("无法创建缓存目录")
        // 清理历史分享文件，避免缓存堆积。
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "$baseName.png")
        file.outputStream().use { writePng(bitmap, it) }
        // The authority string has to match the FileProvider declared for this package, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    @Throws(IOException::class)
    private fun writePng(
        bitmap: Bitmap,
        out: OutputStream,
    ) {
        // PNG is lossless, so the quality value 100 has no effect; compress returning false is
        // turned into an IOException.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IOException("PNG 编码失败")
        out.flush()
    }
}
