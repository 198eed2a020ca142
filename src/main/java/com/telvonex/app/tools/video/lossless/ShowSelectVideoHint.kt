/*
 * Shows a fixed snackbar message and suspends until that snackbar is dismissed or times out.
 */
package com.telvonex.app.tools.video.lossless

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSelectVideoHint(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("\u8bf7\u5148\u9009\u62e9\u89c6\u9891")
}
