/*
 * Lets the user type a hex color string and, only when the parse button is pressed, writes the
 * parsed channels into four float states. Typing or clearing changes only the text and drops any
 * error message. A successful parse overwrites alpha, red, green and blue and clears the error. A
 * failed parse leaves the channels as they were and shows a message under the field. The caller
 * owns all six states, so changes made here appear wherever else they are read.
 */
package com.telvonex.app.tools.argb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvonex.app.tools.argb.logic.ArgbColor

/**
 * HEX 输入卡片：输入框 + 清除 + 「解析」按钮。
 */
class ArgbHexItem(
    private val hexInput: MutableState<String>,
    private val hexError: MutableState<String?>,
    private val alpha: MutableFloatState,
    private val red: MutableFloatState,
    private val green: MutableFloatState,
    private val blue: MutableFloatState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The field shows hexInput exactly as typed, because onValueChange stores the raw text
            // unchanged; resetting the error there makes a stale message vanish on the first edit.
            OutlinedTextField(
                value = hexInput.value,
                onValueChange = { new ->
                    hexInput.value = new
                    hexError.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("HEX") },
                placeholder = { Text("#AARRGGBB") },
                trailingIcon = {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The clear icon appears only while there is text; it also resets the
                        // error, returning the card to its empty state.
                        if (hexInput.value.isNotEmpty()) {
                            IconButton(onClick = {
                                hexInput.value = ""
                                hexError.value = null
                            }) {
                                Icon(Icons.Default.Clear, contentDescription = "清除")
                            }
                        }
                        // Parsing reads the current hexInput only at press time; a null result
                        // from ArgbColor.parseHex means the text was rejected.
                        TextButton(onClick = {
                            val c = ArgbColor.parseHex(hexInput.value)
                            if (c == null) {
                                // On failure only the message is set, and the channel states keep
                                // their previous values.
                                hexError.value = "色值格式不对：用 #RRGGBB 或 #AARRGGBB"
                            } else {
                                // All four channels are written in the same click handler, and the
                                // error is cleared only after them.
                                alpha.floatValue = c.a.toFloat()
                                red.floatValue = c.r.toFloat()
                                green.floatValue = c.g.toFloat()
                                blue.floatValue = c.b.toFloat()
                                hexError.value = null
                            }
                        }) {
                            Icon(Icons.Default.Pin, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("解析")
                        }
                    }
                },
                singleLine = true
            )
            // The error line takes up space only while hexError is non-null; edits, clearing and
            // successful parses all set it back to null.
            val err = hexError.value
            if (err != null) {
                Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
