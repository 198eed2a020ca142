/*
 * Builds the image-stitching screen as one scrolling column that reads all of its state from
 * StitchViewModel flows and sends every user action back to the model. Picked images go from the
 * photo picker to the model, direction and gap choices pass straight through, and a result panel
 * is added once a stitched image exists. One-off messages from the model appear as short toasts.
 */
package com.telvonex.app.tools.imagestitch

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun StitchScreen(model: StitchViewModel = viewModel()) {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below started and resumes with the latest value
    // when the screen returns.
    val imagesState = model.images.collectAsStateWithLifecycle()
    val items by imagesState
    val direction by model.direction.collectAsStateWithLifecycle()
    val gap by model.gap.collectAsStateWithLifecycle()
    val result by model.result.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()

    // Keyed on the model, so the toast collector is restarted only when a different model instance
    // is passed in.
    LaunchedEffect(model) {
        model.messages.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // The launcher is remembered across recompositions, and the picked URIs go to addUris as a
    // list, which is empty if the user cancels.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris -> model.addUris(uris) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {

        // Fixed keys keep each panel's identity stable when the result item is added or removed
        // below it.
        item(key = "pick") {
            with(StitchScreenItem(imagesState, model, picker)) { Content() }
        }

        item(key = "direction") {
            DirectionPanel(current = direction, onSelect = model::setDirection)
        }

        item(key = "gap") {
            GapPanel(current = gap, onSelect = model::setGap)
        }

        // hasImages is recomputed from the current list on every recomposition, so it becomes
        // false as soon as the last image is removed.
        item(key = "generate") {
            ActionPanel(
                busy = busy,
                hasImages = items.isNotEmpty(),
                onGenerate = model::generate,
            )
        }

        // Shown only once a stitched bitmap exists.
        result?.let { stitched ->
            item(key = "result") {
                // The whole model is handed over, so this panel calls it directly rather than
                // through callbacks.
                ResultPanel(stitched = stitched, model = model)
            }
        }
    }
}
