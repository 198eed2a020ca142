/*
 * Reasons QR generation can fail; TooLong carries the measured byte length.
 */
package com.telvonex.app.tools.qrcode

internal sealed interface GenerateProblem {
    data object Empty : GenerateProblem
    data class TooLong(val byteLength: Int) : GenerateProblem
    data object Failed : GenerateProblem
}
