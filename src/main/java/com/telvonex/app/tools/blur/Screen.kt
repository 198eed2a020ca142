/*
 * Renders the blur tool as one scrolling column: pick an image, set a radius, start generation,
 * then view the output, all driven by BlurViewModel's state flows. Picked URIs go to setImage, and
 * the model's one-off messages are shown as short toasts.
 */
package com.telvonex.app.tools.blur

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun BlurScreen(model: BlurViewModel = viewModel()) {
    val context = LocalContext.current
    // Collection is lifecycle-aware, so these values stop updating while the screen is below the
    // started state.
    val source by model.source.collectAsStateWithLifecycle()
    val radius by model.radius.collectAsStateWithLifecycle()
    val result by model.result.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()

    // Keyed on the model, so the message collector runs once for the composition and restarts only
    // if the model instance changes.
    LaunchedEffect(model) {
        model.messages.collect { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    // The picker yields null when the user cancels; then setImage is not called and the current
    // source stays.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(model::setImage) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Fixed keys keep each row's identity stable when the result row appears or disappears.
        item(key = "pick") {
            Row {
                OutlinedButton(
                    onClick = {
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                ) {
                    Text(if (source == null) "选择图片" else "换一张图")
                }
            }
        }

        item(key = "radius") {
            RadiusItem(model, radius)
        }

        item(key = "generate") {
            GenerateItem(model, busy, source)
        }

        // The result row exists only while the model holds a non-null bitmap.
        result?.let { bitmap ->
            item(key = "result") {
                BlurResultItem(bitmap, model)
            }
        }
    }
}
