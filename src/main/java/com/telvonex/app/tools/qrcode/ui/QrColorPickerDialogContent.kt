/*
 * Renders the QR color picker dialog body as one scrollable card that shows either the preset
 * palette or the custom color editor, depending on customPageState. The caller owns all three
 * states (committed selection, draft color and page flag), and this composable only reads and
 * writes them. Picking a preset also sets the draft, and leaving the custom page commits the draft
 * into the selection. The primary button confirms the selection on the preset page and the draft
 * on the custom page.
 */
package com.telvonex.app.tools.qrcode.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.app.R

/**
 * Contenido del diálogo del selector de color QR.
 *
 * El mismo diálogo intercambia el contenido interno: primero la paleta de colores
 * predefinidos y, al pasar a la página personalizada, el editor de color libre.
 */
@Composable
internal fun BoxWithConstraintsScope.QrColorPickerDialogContent(
    title: String?,
    selectedColorState: MutableIntState,
    draftColorState: MutableIntState,
    customPageState: MutableState<Boolean>,
    onConfirm: (Int) -> Unit
) {
    // maxHeight comes from the BoxWithConstraintsScope receiver, so the cap follows the space the
    // dialog gets: with 800 dp available the card stops at 752 dp and its content scrolls.
    Surface(
        modifier = Modifier
            .widthIn(max = 460.dp)
            .fillMaxWidth()
            .heightIn(max = maxHeight * 0.94f), // El diálogo crece como máximo hasta el 94 % del alto disponible.
        shape = RoundedCornerShape(32.dp),
        color = PickerSurface,
        shadowElevation = 14.dp
    ) {
        // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
        // with it instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // A null title falls back to the generic color label string.
            val pickerTitle = title ?: stringResource(id = R.string.generate_color_label)
            Text(
                text = pickerTitle,
                color = Color(0xFF17191D),
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontSize = 26.sp
                )
            )

            if (!customPageState.value) { // Página de colores predefinidos.
                PresetPalette(
                    selectedColor = selectedColorState.intValue,
                    onColorSelected = { color ->
                        selectedColorState.intValue = color
                        draftColorState.intValue = color
                    }
                )
                // The secondary button only flips the page flag, and nothing reaches onConfirm
                // until the primary button is pressed.
                PickerActions(
                    secondaryText = stringResource(id = R.string.action_custom_color),
                    onSecondary = { customPageState.value = true },
                    onPrimary = { onConfirm(selectedColorState.intValue) }
                )
            } else { // Página del color personalizado, dentro del mismo diálogo.
                // Edits change only the draft, so the committed selection stays unchanged while
                // the user experiments.
                CustomColorEditor(
                    currentColor = selectedColorState.intValue,
                    selectedColor = draftColorState.intValue,
                    onDraftColorChange = { color -> draftColorState.intValue = color }
                )
                // The draft is committed before the flag flips, so a custom color survives as the
                // selection, while confirming here sends the draft even if it was never committed.
                PickerActions(
                    secondaryText = stringResource(id = R.string.action_preset_colors),
                    onSecondary = {
                        selectedColorState.intValue = draftColorState.intValue
                        customPageState.value = false
                    },
                    onPrimary = { onConfirm(draftColorState.intValue) }
                )
            }
        }
    }
}
