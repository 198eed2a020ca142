/*
 * A dialog for choosing a QR colour as an opaque ARGB Int, with a page of preset swatches and a
 * custom page with an HSV square, a hue strip and a hex field. The dialog owns three pieces of
 * state: which page is showing, the committed preset `selectedColor`, and the custom `draftColor`.
 * The preset page reports a tapped swatch straight to `onConfirm`. The custom editor only reports
 * each edit upward through `onColorChange`, which rewrites `draftColor` and recomposes the editor
 * with the new `currentColor`. Nothing reaches `onConfirm` from the custom page until its OK
 * button is pressed.
 */
package com.telvonex.app.tools.qrcode.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalvoza.app.R
import com.telvonex.app.tools.qrcode.logic.QrColors
import java.util.Locale

/**
 * Shows the picker in a full-window dialog. `onConfirm` can fire in three ways: on a preset tap,
 * on OK on the custom page, or on the trailing button while the preset page is showing. Closing
 * the dialog is left to the caller through `onDismiss` or its handling of `onConfirm`. When
 * `title` is null, the `content_color` string is used.
 */
@Composable
fun QrColorPickerDialog(
    initialColor: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
    title: String? = null,
) {
    // All three states are keyed on `initialColor`, so passing a different initial colour resets
    // the page to presets and discards any draft.
    var customPage by remember(initialColor) { mutableStateOf(false) }
    var selectedColor by remember(initialColor) { mutableIntStateOf(initialColor) }
    // The draft survives switching back to presets, so reopening the custom page resumes from the
    // last edit rather than from `initialColor`.
    var draftColor by remember(initialColor) { mutableIntStateOf(initialColor) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The empty clickable without indication makes taps on blank parts of the surface
            // consume the event silently. `heightIn(max = maxHeight)` caps the surface at the
            // padded window height.
            Surface(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
                shape = RectangleShape,
                color = PickerSurface,
                tonalElevation = 0.dp,
                shadowElevation = 10.dp,
            ) {
                Column(
                    modifier = Modifier.padding(top = 24.dp, bottom = 0.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        title ?: stringResource(R.string.action_choose_color),
                        modifier = Modifier.padding(horizontal = 20.dp),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Medium,
                    )

                    // `weight(1f, fill = false)` lets the scrolling body shrink when space runs
                    // short, so the title and the action row stay on screen while the palette or
                    // editor scrolls.
                    Box(
                        modifier = Modifier.weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp),
                    ) {
                        // Cross-fades for 180 ms between the two pages. The lambda's `custom`
                        // parameter, not `customPage`, chooses the content, so the outgoing page
                        // keeps rendering correctly during the fade.
                        Crossfade(
                            targetState = customPage,
                            animationSpec = tween(180),
                            label = "QrColorPickerMode",
                        ) { custom ->
                            if (custom) {
                                CustomColorEditor(
                                    previousColor = selectedColor,
                                    currentColor = draftColor,
                                    onColorChange = { draftColor = it },
                                )
                            } else {
                                // A preset tap both records the selection and confirms it at once;
                                // there is no separate OK step on this page.
                                PresetPalette(
                                    selected = selectedColor,
                                    onSelect = {
                                        selectedColor = it
                                        onConfirm(it)
                                    },
                                )
                            }
                        }
                    }

                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The leading button's label and action depend on the page. On presets it
                        // reads "custom" and opens the editor. On the editor it reads "OK" and
                        // confirms `draftColor`.
                        PickerActions(
                            leading = if (customPage) {
                                stringResource(R.string.action_confirm)
                            } else {
                                stringResource(R.string.action_custom_color)
                            },
                            onLeadingClick = {
                                if (customPage) onConfirm(draftColor) else customPage = true
                            },
                            onTrailingClick = {
                                when {
                                    // On the custom page the trailing button only returns to the
                                    // presets, keeping `draftColor`. On the preset page it passes
                                    // `selectedColor` to `onConfirm`.
                                    customPage -> customPage = false
                                    else -> onConfirm(selectedColor)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out `QrColors.VIVID` as a grid and `QrColors.LIGHT` as one row under a divider. A swatch is
 * marked selected only by exact Int equality with `selected`, so a custom colour that matches no
 * preset shows no check mark.
 */
@Composable
private fun PresetPalette(selected: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // `chunked(4)` gives rows of four; a last row with fewer colours has its cells spread
        // across the full width, because every cell takes `weight(1f)`.
        QrColors.VIVID.chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                row.forEach { color ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) { ColorSwatch(color, selected == color) { onSelect(color) } }
                }
            }
        }
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFD0D2D7))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every LIGHT colour shares this single row, so each cell narrows as the list grows,
            // while the swatch inside stays 54 dp.
            QrColors.LIGHT.forEach { color ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center,
                ) { ColorSwatch(color, selected == color) { onSelect(color) } }
            }
        }
    }
}

/**
 * A 54 dp circular swatch acting as a radio button. Selection thickens and darkens the border,
 * sets the `selected` semantics for accessibility, and draws a check mark.
 */
@Composable
private fun ColorSwatch(color: Int, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(54.dp)
            .clip(CircleShape)
            .background(Color(color))
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) Color(0xFF30343A) else Color(0xFF45484E),
                shape = CircleShape,
            )
            .semantics { this.selected = selected }
            .clickable(role = Role.RadioButton, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The tint is chosen by platform luminance. A colour above 0.55, such as white at 1.0,
        // gets the dark check; a colour at or below it, such as pure black at 0.0, gets the white
        // check.
        if (selected) {
            Icon(
                Icons.Default.Check,
                contentDescription = stringResource(R.string.cd_selected_color),
                modifier = Modifier.size(32.dp),
                // Dark check mark on light swatches, white on dark ones
                tint = if (android.graphics.Color.luminance(color) > .55f) {
                    Color(0xFF17191D)
                } else {
                    Color.White
                },
            )
        }
    }
}

/**
 * Holds hue, saturation and value as local state and reports every change as an ARGB Int through
 * `onColorChange`. The parent feeds that Int back as `currentColor`, which drives the "after"
 * preview box and resets the hex text.
 */
@Composable
private fun CustomColorEditor(previousColor: Int, currentColor: Int, onColorChange: (Int) -> Unit) {
    // Recomputed whenever `currentColor` changes, but it is only read as the first value of the
    // three states below. Those states are remembered without a key, so later parent updates do
    // not overwrite them. This matters because an RGB round trip would lose the hue at zero
    // saturation.
    val initialHsv = remember(currentColor) {
        FloatArray(3).also { android.graphics.Color.colorToHSV(currentColor, it) }
    }
    var hue by remember { mutableFloatStateOf(initialHsv[0]) }
    var saturation by remember { mutableFloatStateOf(initialHsv[1]) }
    var value by remember { mutableFloatStateOf(initialHsv[2]) }
    // Keyed on `currentColor`, so every drag or hue change rewrites the field; for example, a drag
    // producing 0xFF3366CC shows "3366CC". While fewer than six digits are typed, `currentColor`
    // stays unchanged and the partial text is kept.
    var hex by remember(currentColor) { mutableStateOf(formatQrColorHex(currentColor)) }

    // Clamps hue to 0–360 and saturation and value to 0–1 before converting. Any argument not
    // passed keeps its current value, so the hue strip can change the hue alone.
    fun updateFromHsv(
        nextHue: Float = hue,
        nextSaturation: Float = saturation,
        nextValue: Float = value,
    ) {
        hue = nextHue.coerceIn(0f, 360f)
        saturation = nextSaturation.coerceIn(0f, 1f)
        value = nextValue.coerceIn(0f, 1f)
        onColorChange(android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, value)))
    }

    // As an example of the height bound, 320 dp of width gives (320 − 40) / 0.78 ≈ 359 dp, and 200
    // dp of width gives ≈ 205 dp, which is raised to 220 dp.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Height follows the available width, kept within sensible bounds
        val editorHeight = ((maxWidth - 40.dp) / 0.78f).coerceIn(220.dp, 360.dp)
        Row(
            modifier = Modifier.fillMaxWidth().height(editorHeight),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This path writes saturation and value without calling `updateFromHsv`. It relies on
            // `HsvSquare` already clamping both values to 0–1, and it keeps the current hue.
            HsvSquare(
                hue = hue,
                saturation = saturation,
                value = value,
                modifier = Modifier.weight(1f).fillMaxSize(),
                onChange = { newSaturation, newValue ->
                    saturation = newSaturation
                    value = newValue
                    onColorChange(
                        android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, value)),
                    )
                },
            )
            // A fixed 28 dp wide strip next to the square, which takes the rest of the row width.
            HueStrip(
                hue = hue,
                modifier = Modifier.width(28.dp).fillMaxSize(),
                onChange = { newHue -> updateFromHsv(nextHue = newHue) },
            )
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The "before" box shows `previousColor`, the dialog's `selectedColor`, beside the live
        // draft for comparison.
        Box(
            modifier = Modifier.size(42.dp).clip(RoundedCornerShape(3.dp))
                .background(Color(previousColor))
                .border(1.dp, Color(0xFF81858C), RoundedCornerShape(3.dp)),
        )
        Text("→", color = Color(0xFF30343A), style = MaterialTheme.typography.titleLarge)
        Box(
            modifier = Modifier.size(42.dp).clip(RoundedCornerShape(3.dp))
                .background(Color(currentColor))
                .border(1.dp, Color(0xFF81858C), RoundedCornerShape(3.dp)),
        )
        // A hex field without the "#", which is drawn as a prefix. Uppercasing, filtering and
        // truncating turn "ff00zz12" into "FF0012". Only a full six-digit value updates the HSV
        // state and the parent; shorter text only updates the field.
        OutlinedTextField(
            value = hex,
            onValueChange = { raw ->
                // Keep only hex digits, at most six of them
                val text = raw.uppercase().filter { it in "0123456789ABCDEF" }.take(6)
                hex = text
                if (text.length == 6) {
                    // `parseColor` with "#RRGGBB" yields an opaque colour. Splitting it back into
                    // HSV moves the square's thumb and the hue marker to the typed colour.
                    val parsed = android.graphics.Color.parseColor("#$text")
                    FloatArray(3).also { android.graphics.Color.colorToHSV(parsed, it) }.let { parsedHsv ->
                        hue = parsedHsv[0]
                        saturation = parsedHsv[1]
                        value = parsedHsv[2]
                    }
                    // Forcing the top byte to 0xFF keeps the reported colour opaque, matching what
                    // `HSVToColor` produces on the other paths.
                    onColorChange(parsed or 0xFF000000.toInt())
                }
            },
            modifier = Modifier.weight(1f),
            singleLine = true,
            prefix = { Text("#") },
            label = { Text("hex") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                keyboardType = KeyboardType.Ascii,
            ),
        )
    }
}

/**
 * A saturation/value square for one hue. Taps and drags map a position to saturation = x / width
 * and value = 1 − y / height, each clamped to 0–1. For example, a touch at (50, 150) on a 200 ×
 * 200 square reports 0.25 and 0.25. Drags past the edge are clamped rather than ignored.
 */
@Composable
private fun HsvSquare(
    hue: Float,
    saturation: Float,
    value: Float,
    modifier: Modifier = Modifier,
    onChange: (Float, Float) -> Unit,
) {
    // `pointerInput(Unit)` never restarts its gesture coroutine, so the handlers read the latest
    // `onChange` through this state instead of capturing the first lambda.
    val updatedOnChange by rememberUpdatedState(onChange)
    Canvas(
        modifier = modifier.clip(RoundedCornerShape(2.dp))
            .border(1.dp, Color(0xFF9A9DA4), RoundedCornerShape(2.dp))
            .pointerInput(Unit) {
                // Taps and drags use separate `pointerInput` blocks, because each detector runs
                // its own gesture loop. A single tap thus moves the thumb without any drag.
                detectTapGestures { position ->
                    updatedOnChange(
                        (position.x / size.width).coerceIn(0f, 1f),
                        (1f - position.y / size.height).coerceIn(0f, 1f),
                    )
                }
            }
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    change.consume()
                    updatedOnChange(
                        (change.position.x / size.width).coerceIn(0f, 1f),
                        (1f - change.position.y / size.height).coerceIn(0f, 1f),
                    )
                }
            },
    ) {
        // Saturation runs left to right, value top to bottom
        drawRect(Brush.horizontalGradient(listOf(Color.White, Color.hsv(hue.coerceIn(0f, 360f), 1f, 1f))))
        drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
        // The thumb position inverts the input mapping. Saturation 0.25 and value 0.75 on a 200 px
        // square place it at (50, 50). The three circles give a dark ring, a white ring and a fill
        // in the current colour.
        val center = Offset(size.width * saturation, (1f - value) * size.height)
        drawCircle(Color(0xCC20242A), 10.dp.toPx(), center)
        drawCircle(Color.White, 7.dp.toPx(), center)
        drawCircle(Color.hsv(hue.coerceIn(0f, 360f), saturation, value), 4.5f.dp.toPx(), center)
    }
}

/**
 * A vertical hue selector that maps a touch at y to hue = y / height × 360, clamped to 0–360. For
 * example, a touch at 100 on a 300 px strip reports 120. It uses the same `rememberUpdatedState`
 * and split tap and drag detectors as `HsvSquare`.
 */
@Composable
private fun HueStrip(hue: Float, modifier: Modifier = Modifier, onChange: (Float) -> Unit) {
    val spectrum = listOf(
        Color(0xFFFF0000),
        Color(0xFFFFFF00),
        Color(0xFF00FF00),
        Color(0xFF00FFFF),
        Color(0xFF0000FF),
        Color(0xFFFF00FF),
        Color(0xFFFF0000),
    )
    val updatedOnChange by rememberUpdatedState(onChange)
    Canvas(
        modifier = modifier.clip(RoundedCornerShape(2.dp))
            .pointerInput(Unit) {
                detectTapGestures { position ->
                    updatedOnChange((position.y / size.height * 360f).coerceIn(0f, 360f))
                }
            }
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    change.consume()
                    updatedOnChange((change.position.y / size.height * 360f).coerceIn(0f, 360f))
                }
            },
    ) {
        // The marker is a 10 dp tall outline centred on y = hue / 360 × height. Near the ends it
        // extends past the strip and is cut off by the clip.
        drawRect(Brush.verticalGradient(spectrum))
        // Marker centred on the current hue
        val y = hue / 360f * size.height
        // A thick dark stroke drawn first, with a thin white stroke on top, keeps the marker
        // visible over both light and dark parts of the gradient.
        drawRoundRect(
            Color(0xE6333942),
            topLeft = Offset(0f, y - 5.dp.toPx()),
            size = Size(size.width, 10.dp.toPx()),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(3.dp.toPx()),
        )
        drawRoundRect(
            Color.White,
            topLeft = Offset(0f, y - 5.dp.toPx()),
            size = Size(size.width, 10.dp.toPx()),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(1.dp.toPx()),
        )
    }
}

/**
 * The action row: the leading button sits at the start in `PickerAction` colour, and a spacer
 * pushes the cancel-labelled trailing button to the end. Both actions are decided by the caller.
 */
@Composable
private fun PickerActions(
    leading: String,
    onLeadingClick: () -> Unit,
    onTrailingClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onLeadingClick) {
            Text(leading, color = PickerAction, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onTrailingClick) { Text(stringResource(R.string.action_cancel)) }
    }
}

/**
 * Drops the alpha byte and prints the low 24 bits as six uppercase hex digits, padded with zeros;
 * for example, 0xFF00A0FF gives "00A0FF". `Locale.ROOT` keeps the digits ASCII in every locale.
 */
fun formatQrColorHex(argb: Int): String = String.format(Locale.ROOT, "%06X", argb and 0xFFFFFF)

/**
 * The dialog background colour, and the text colour used for the leading action button.
 */
private val PickerSurface = Color(0xFFF0F1F5)
private val PickerAction = Color(0xFF547493)
