/*
 * Starts the system's share sheet, browser and app settings. Each call returns false when no activity takes
 * the intent, so the caller can tell the user.
 */
package com.telvonex.app.core.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object IntentUtil {
    private fun start(context: Context, intent: Intent): Boolean = try {
        if (context.findActivity() == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }

    fun shareImage(context: Context, uri: Uri, title: String?, mime: String = "image/png"): Boolean = start(context, Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), title))

    fun shareText(context: Context, text: String, title: String): Boolean = start(context, Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), title))

    fun openWebLink(context: Context, url: String): Boolean = start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun openAppSettings(context: Context): Boolean = start(context,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
}
