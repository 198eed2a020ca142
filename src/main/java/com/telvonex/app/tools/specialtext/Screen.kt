/*
 * Builds a Compose screen where the user types text, sees it in every plain variant from
 * SpecialText.convertAll, and can separately convert it with a chosen FancyText style. All state
 * lives in saveable locals in SpecialTextScreen, so it survives recreation. The LazyColumn items
 * read this state, and the callbacks passed to SpecialTextFancyEdit change it. The fancy flow has
 * three states: not editing, editing without a result, and showing a result, which adds a result
 * item below the editor.
 */
package com.telvonex.app.tools.specialtext

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.specialtext.logic.FancyText
import com.telvonex.app.tools.specialtext.logic.SpecialText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SpecialTextScreen(ctx: ToolContext) {
    val androidContext = LocalContext.current
    val scope = rememberCoroutineScope()
    var input by rememberSaveable { mutableStateOf("") }
    // Index into FancyText.Style.entries, stored as an int so it can be saved; the lookup below
    // assumes it stays within the entries' range.
    var fancyStyleIndex by rememberSaveable { mutableIntStateOf(0) }
    var isEditingFancy by rememberSaveable { mutableStateOf(false) }
    // A non-null value means a conversion is on show, and null removes the result item from the
    // list.
    var fancyResult by rememberSaveable { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition. Whitespace-only input gives an empty list, which makes
    // the empty message appear at the end of the list.
    val items = if (input.isBlank()) emptyList() else SpecialText.convertAll(input)

    val fancyStyles = FancyText.Style.entries
    val selectedFancyStyle = fancyStyles[fancyStyleIndex]

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item(key = "input") {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(),
                label = { InputLabel() },
                placeholder = { InputPlaceholder() },
                trailingIcon = {
                    if (input.isNotEmpty()) {
                        // Clearing also drops fancyResult, so a conversion of the old text is not
                        // left on screen. Editing mode and the chosen style are kept.
                        IconButton(
                            onClick = {
                                input = ""
                                fancyResult = null
                            }
                        ) {
                            ClearIcon()
                        }
                    }
                },
                maxLines = 4,
                minLines = 2
            )
        }

        item(key = "fancy-header") {
            FancyHeader()
        }

        item(key = "fancy-edit") {
            SpecialTextFancyEdit(
                isEditing = isEditingFancy,
                fancyResult = fancyResult,
                input = input,
                fancyStyles = fancyStyles,
                selectedFancyStyle = selectedFancyStyle,
                selectedFancyStyleIndex = fancyStyleIndex,
                onToggleEditing = {
                    if (fancyResult != null) {
                        // While a result is shown, toggling reopens the editor instead of closing
                        // it.
                        fancyResult = null
                        isEditingFancy = true
                    } else {
                        // With no result, the toggle just flips editing. Leaving editing clears
                        // fancyResult, which is already null on this path.
                        isEditingFancy = !isEditingFancy
                        if (!isEditingFancy) fancyResult = null
                    }
                },
                onConvert = {
                    if (input.isNotBlank()) {
                        // Blank input is ignored here, so any earlier result stays as it was.
                        fancyResult = FancyText.format(input, selectedFancyStyle)
                    }
                },
                onEditAgain = {
                    fancyResult = null
                    isEditingFancy = true
                },
                onDoneEditing = {
                    isEditingFancy = false
                    fancyResult = null
                },
                onStyleIndexChange = { fancyStyleIndex = it }
            )
        }

        // The result item exists only while fancyResult is non-null, so the list gains or loses
        // one item as the fancy state changes.
        fancyResult?.let { result ->
            item(key = "fancy-result") {
                SpecialTextFancyResult(
                    fancyResult = result,
                    androidContext = androidContext,
                    scope = scope,
                    toolContext = ctx
                )
            }
        }

        item(key = "plain-header") {
            PlainHeader()
        }

        item(key = "hint") {
            Hint()
        }

        // Each row is keyed by the name of its pair's first element. LazyColumn needs unique keys,
        // so convertAll must not return two entries with the same name.
        items(
            items.size,
            key = { items[it].first.name }
        ) { index ->
            SpecialTextItemContent(items, androidContext, scope, ctx)(this, index)
        }

        if (items.isEmpty()) {
            item(key = "empty") {
                EmptyMessage()
            }
        }
    }
}

/**
 * Launches showSnackbar in the given scope, so toast returns at once without waiting for the
 * message to finish.
 */
internal fun toast(scope: CoroutineScope, toolContext: ToolContext, message: String) {
    scope.launch { toolContext.snackbar.showSnackbar(message) }
}
