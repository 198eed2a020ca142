/*
 * Builds the QR generation screen as one scrolling column whose content comes entirely from
 * QrViewModel. Typing, the clear icon and the paste button all change the text through the view
 * model. The button's tap clears focus and calls generate(). The view model's problem then drives
 * the field's supporting text and error outline. Its generated result switches the lower area
 * between an empty placeholder and the preview with save, share and density hints. The QR colour
 * lives in the view model, while only the picker dialog's open flag is kept locally.
 */
package com.telvonex.app.tools.qrcode.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.tools.qrcode.GenerateProblem
import com.telvonex.app.tools.qrcode.QrViewModel
import com.telvonex.app.tools.qrcode.logic.QrEncoder
import com.telvonex.app.ui.theme.ZShape
import com.zalvoza.app.R

/** Рабочая QR-страница: ввод с предупреждением, генерация, preview, действия. */
@Composable
fun GenerateTab(viewModel: QrViewModel, showMessage: (Int) -> Unit) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scheme = MaterialTheme.colorScheme
    // rememberSaveable keeps the flag across configuration changes, so an open colour dialog is
    // shown again after, for example, a rotation.
    var showColorPicker by rememberSaveable { mutableStateOf(false) }

    // Opens the system create-document screen for a PNG; a cancelled pick returns a null uri, and
    // nothing is saved in that case.
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png"),
    ) { uri -> if (uri != null) viewModel.saveToDocument(uri) }

    // These values are read once per composition, so every branch below renders from the same
    // snapshot of the view model.
    val input = viewModel.input
    val problem = viewModel.problem
    val generated = viewModel.generated
    val qrColorArgb = viewModel.foregroundColorArgb

    // Keyed on input, so the UTF-8 byte count is recomputed only when the text changes, not on
    // every recomposition such as opening the colour dialog.
    val byteLength = remember(input) { QrEncoder.utf8ByteLength(input) }

    // По умолчанию сохраняем в галерею; выбор файла через CreateDocument — запасной путь.
    val onSave: () -> Unit = {
        if (true) {
            // The save button's tap runs this lambda, which saves the current result to the
            // gallery through the view model.
            viewModel.saveToGallery()
        } else {
            createLauncher.launch(viewModel.suggestedFileName())
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Ввод контента.
        OutlinedTextField(
            value = input,
            onValueChange = viewModel::onInputChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.generate_input_label)) },
            placeholder = { Text(stringResource(R.string.generate_input_hint)) },
            leadingIcon = null,
            trailingIcon = {
                if (input.isNotEmpty()) {
                    // Shown only while there is text, so an empty field has no trailing icon.
                    IconButton(onClick = viewModel::clearInput) {
                        Icon(Icons.Outlined.Close, contentDescription = null)
                    }
                }
            },
            supportingText = {
                Text(
                    when (problem) {
                        // With no problem the counter shows both the character count and the byte
                        // count, e.g. "ab" gives 2 and the remembered byte length.
                        null -> stringResource(R.string.generate_counter, input.length, byteLength)
                        // Any non-null problem also sets isError below, so the outline turns red
                        // for each of these messages.
                        GenerateProblem.Empty -> stringResource(R.string.error_empty)
                        is GenerateProblem.TooLong ->
                            stringResource(R.string.error_too_long, problem.byteLength)
                        // The when covers null, Empty, TooLong and Failed; TooLong shows the byte
                        // length it carries rather than the live counter value.
                        GenerateProblem.Failed -> stringResource(R.string.error_generate_failed)
                    },
                )
            },
            isError = problem != null,
            maxLines = 8,
            minLines = 4,
            shape = ZShape,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Paste replaces the whole input through onInputChange, the same path as typing, so
            // validation stays in one place.
            OutlinedButton(
                onClick = {
                    val text = ClipboardUtil.readText(context)
                    if (text == null) {
                        // Only a null clipboard read shows this message; an empty but non-null
                        // string is passed on as input.
                        showMessage(R.string.msg_clipboard_empty)
                    } else {
                        viewModel.onInputChange(text)
                    }
                },
            ) {
                Icon(Icons.Outlined.ContentPaste, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text(stringResource(R.string.action_paste))
            }
        }

        // Receives the same view model and message callback, so anything it reports reaches the
        // same host as the paste message.
        CameraScanSection(viewModel, showMessage)

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.generate_color_label),
                style = MaterialTheme.typography.labelLarge,
            )
            // Tapping only raises the local flag; the dialog itself is composed near the end of
            // the column.
            OutlinedButton(
                onClick = { showColorPicker = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The outline ring keeps the swatch visible when the chosen colour is close to the
                // button background.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Color(qrColorArgb))
                        .border(1.dp, scheme.outlineVariant, CircleShape),
                )
                Spacer(Modifier.size(8.dp))
                // weight(1f) takes the free width, pushing the "choose colour" label to the right
                // edge.
                Text(
                    text = stringResource(R.string.qr_color_current, formatQrColorHex(qrColorArgb)),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Start,
                )
                Text(
                    text = stringResource(R.string.action_choose_color),
                    color = scheme.primary,
                )
            }
            Text(
                text = stringResource(R.string.generate_color_hint),
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
        }

        // Главное действие.
        Button(
            onClick = {
                focusManager.clearFocus()
                viewModel.generate()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) {
            // Icon and label sit in their own Row so their spacing is set here, independent of the
            // button's default content padding.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.QrCode2, contentDescription = null)
                Text(stringResource(R.string.action_generate))
            }
        }

        // Preview + действия.
        // Until a generate succeeds there is no result, so the placeholder is shown instead of the
        // preview and actions.
        if (generated != null) {
            // Width is capped at 360 dp and centred, and QrPreview makes it square.
            QrPreview(
                bitmap = generated.bitmap,
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
            )
            // Shows the content stored with the result, which may differ from the field if the
            // user edited it after generating.
            Text(
                text = generated.content,
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight(1f), so they split the row evenly whatever their label
                // lengths.
                FilledTonalButton(
                    onClick = onSave,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.action_save_image))
                }
                FilledTonalButton(
                    onClick = viewModel::shareImage,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.action_share_image))
                }
            }
            // This hint is always shown under the actions, matching the gallery save that the
            // button performs.
            Text(
                text = stringResource(R.string.generate_save_hint_gallery),
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
            // Предупредить о плотном QR.
            if (generated.byteLength > DENSE_BYTES) {
                // Uses the result's own byte length against DENSE_BYTES = 900: 901 bytes shows the
                // hint, exactly 900 does not.
                Text(
                    text = stringResource(R.string.generate_dense_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                )
            }
        } else {
            // Also shown after clearing, as long as no result is held by the view model.
            QrPlaceholder()
        }

        // Both dismissal and a pick lower the flag; only a pick passes the ARGB value to the view
        // model.
        if (showColorPicker) {
            QrColorPickerDialog(
                initialColor = qrColorArgb,
                onDismiss = { showColorPicker = false },
                onConfirm = { argb ->
                    viewModel.setForegroundColor(argb)
                    showColorPicker = false
                },
            )
        }

        // Extra space at the end of the scroll so the last hint is not flush with the bottom edge.
        Spacer(Modifier.height(8.dp))
    }
}

/** Порог байт UTF-8, выше которого показываем подсказку о плотном QR. */
private const val DENSE_BYTES = 900

/**
 * Draws the generated bitmap as a square image clipped and outlined with the app shape.
 */
@Composable
private fun QrPreview(bitmap: Bitmap, modifier: Modifier = Modifier) {
    // Remembered per bitmap instance, so the ImageBitmap wrapper is rebuilt only when a new QR is
    // produced.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    val shape = ZShape
    Image(
        bitmap = image,
        contentDescription = stringResource(R.string.cd_qr_image),
        filterQuality = FilterQuality.None, // целые модули не размыливаются
        modifier = modifier
            .aspectRatio(1f)
            .clip(shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape),
    )
}

/**
 * Fills the preview area before anything is generated, using the same shape and outline so the
 * layout looks consistent.
 */
@Composable
private fun QrPlaceholder(modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    val shape = ZShape
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(scheme.surfaceContainer)
            .border(1.dp, scheme.outlineVariant, shape)
            .padding(horizontal = 20.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The glyph is tinted with the outline colour, keeping it muted next to the real preview
        // style.
        QrGlyph(
            Modifier.size(56.dp),
            scheme.outlineVariant,
        )
        // Centred text under the glyph tells the user what to do before anything has been
        // generated.
        Text(
            text = stringResource(R.string.generate_placeholder),
            style = MaterialTheme.typography.bodyMedium,
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
