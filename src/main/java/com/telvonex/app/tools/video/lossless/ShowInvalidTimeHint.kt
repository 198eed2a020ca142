/*
 * Shows a fixed snackbar message and suspends until that snackbar is dismissed or times out, so
 * the caller resumes only afterwards.
 */
package com.telvonex.app.tools.video.lossless

import androidx.compose.material3.SnackbarHostState

internal suspend fun showInvalidTimeHint(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
            "\u8bf7\u586b\u5199\u6709\u6548\u65f6\u95f4\uff0c\u7ed3\u675f\u65f6\u95f4\u987b\u665a\u4e8e\u5f00\u59cb\u65f6\u95f4"
    )
}
