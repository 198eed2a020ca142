/*
 * The live camera viewport of the QR scan panel: a CameraX Preview shown in a PreviewView and an
 * ImageAnalysis whose frames QrFrameAnalyzer decodes, both bound to the screen's lifecycle on the
 * back camera. The first decoded text goes to onResult on the main thread; a camera that cannot be
 * bound reports onError. onTorchAvailable tells whether the camera has a flash, and the torch
 * parameter switches it through the camera control.
 */
package com.telvonex.app.tools.qrcode.ui

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import java.util.concurrent.Executors

@Composable
internal fun CameraScanner(
    modifier: Modifier,
    torch: Boolean,
    onTorchAvailable: (Boolean) -> Unit,
    onResult: (String) -> Unit,
    onError: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember { PreviewView(context) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    val result by rememberUpdatedState(onResult)
    val error by rememberUpdatedState(onError)
    val torchAvailable by rememberUpdatedState(onTorchAvailable)

    DisposableEffect(lifecycleOwner) {
        val executor = Executors.newSingleThreadExecutor()
        val future = ProcessCameraProvider.getInstance(context)
        var disposed = false
        future.addListener({
            if (disposed) return@addListener
            try {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(executor, QrFrameAnalyzer { text -> previewView.post { result(text) } })
                provider.unbindAll()
                val bound = provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                camera = bound
                torchAvailable(bound.cameraInfo.hasFlashUnit())
            } catch (e: Exception) {
                error()
            }
        }, ContextCompat.getMainExecutor(context))
        onDispose {
            disposed = true
            if (future.isDone) runCatching { future.get().unbindAll() }
            camera = null
            executor.shutdown()
        }
    }

    LaunchedEffect(camera, torch) { camera?.cameraControl?.enableTorch(torch) }

    AndroidView(factory = { previewView }, modifier = modifier)
}

/** The frame's Y (luminance) plane, row stride included, as ZXing's luminance source. */
internal fun ImageProxy.toLuminanceSource(): LuminanceSource {
    val plane = planes[0]
    val buffer = plane.buffer.duplicate().apply { rewind() }
    // The last row may end right after its pixels, so the array is sized to whole rows.
    val data = ByteArray(plane.rowStride * height)
    buffer.get(data, 0, minOf(buffer.remaining(), data.size))
    return PlanarYUVLuminanceSource(data, plane.rowStride, height, 0, 0, width, height, false)
}
