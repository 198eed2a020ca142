/*
 * Passes each camera frame to QrDecoder with quick effort and reports the first decoded text
 * through onFound only once. The volatile finished flag is set before the callback, so later
 * frames see it across threads and return early.
 */
package com.telvonex.app.tools.qrcode.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.telvonex.app.tools.qrcode.logic.QrDecoder

/**
 * Analizador de cada fotograma del vídeo de la cámara.
 *
 * Reenvía la imagen a [QrDecoder] y, con el primer código legible, avisa una
 * sola vez a [onFound]. El [finished] marca el término para atender solo el
 * primer acierto e ignorar los fotogramas siguientes.
 */
internal class QrFrameAnalyzer(
    private val onFound: (String) -> Unit
) : ImageAnalysis.Analyzer {

    @Volatile
    private var finished = false

    override fun analyze(image: ImageProxy) {
        try {
            // An early return still reaches the finally block, so skipped frames are closed too
            // and the camera keeps delivering new ones.
            if (finished) return
            val source = image.toLuminanceSource()
            val result = QrDecoder.decode(source, QrDecoder.Effort.QUICK)
            if (result is QrDecoder.Outcome.Found) {
                finished = true
                onFound(result.text)
            }
        } catch (e: Exception) {
            // Un fotograma imposible de leer no cierra la cámara: se descarta.
        } finally {
            image.close()
        }
    }
}
