/*
 * One-off QR screen events: a string-resource message or an image URI to share.
 */
package com.telvonex.app.tools.qrcode

import android.net.Uri
import androidx.annotation.StringRes

internal sealed interface QrEvent {
    data class Message(@StringRes val resId: Int) : QrEvent
    data class ShareImage(val uri: Uri) : QrEvent
}
