/*
 * Classifies files by the text after their last dot, giving either an IMAGE/VIDEO code or a MIME
 * type for intents.
 */
package com.zalvoza.app

import android.webkit.MimeTypeMap

import java.util.Locale

/**
 * 媒体类型识别：按文件名扩展名分类，识别不了返回 NONE。
 */
object MediaKind {
    const val NONE = 0
    const val IMAGE = 1
    const val VIDEO = 2

    private val IMG = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "avif", "heic", "heif")
    private val VID = setOf("mp4", "m4v", "mov", "mkv", "webm", "3gp", "3g2", "ts", "avi")

    fun of(name: String): Int {
        val i = name.lastIndexOf('.')
        // A name with no dot or a trailing dot has no extension, so "notes" and "clip." both give
        // NONE.
        if (i < 0 || i == name.length - 1) return NONE
        // Only the last segment counts, so "a.tar.gz" checks "gz". Case is folded, so "IMG.JPG" is
        // IMAGE.
        val e = name.substring(i + 1).lowercase()
        return when {
            e in IMG -> IMAGE
            e in VID -> VIDEO
            else -> NONE
        }
    }

    /** 调系统分发器用的 MIME，没有就给通配。 */
    fun mime(name: String): String {
        val i = name.lastIndexOf('.')
        if (i < 0 || i == name.length - 1) return "*/*"
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substring(i + 1).lowercase(Locale.ROOT)) ?: "*/*"
    }
}
