/*
 * Scan flow states: idle, camera active, loading a picked photo, or a result text.
 */
package com.telvonex.app.tools.qrcode

internal sealed interface ScanState {
    data object Idle : ScanState
    data object Camera : ScanState
    data object PhotoLoading : ScanState
    data class Result(val text: String) : ScanState
}
