/*
 * Shows Material Design colour families and lets the user copy shade hex codes. The top rows list
 * every family, and tapping one stores its index. That index picks the family whose shades fill a
 * two-column grid of tinted cards. Tapping a card copies its hex and reports the result in a
 * snackbar. parseHex turns hex strings into Compose colours, and isLight picks readable text for
 * each card.
 */
package com.telvonex.app.tools.mdcolor

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.mdcolor.logic.MD_FAMILIES
import com.telvonex.app.tools.mdcolor.logic.MdFamily
import kotlinx.coroutines.launch

/**
 * Material Design 色彩参考。
 *
 * 每阶色块显示 name + hex 并自动选择对比色文字；
 * 点击任一色块复制其 hex；标题显示当前组中文 + 英文名。顶部支持切换组。
 */
@Composable
fun MdColorScreen(ctx: ToolContext) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The selection is kept as an Int index so rememberSaveable can keep it across configuration
    // changes; the next line indexes MD_FAMILIES with it, so the list must not be empty.
    var selectedIndex by rememberSaveable { mutableStateOf(0) }
    val selected = MD_FAMILIES[selectedIndex]

    // showSnackbar suspends, so it runs in the composition's coroutine scope. That scope is
    // cancelled when this screen leaves composition.
    fun toast(message: String) {
        scope.launch { ctx.snackbar.showSnackbar(message) }
    }
    fun copyHex(hex: String) {
        // The Boolean from copyText picks between the success and failure messages, so a failed
        // copy is reported and never fails silently.
        toast(if (ClipboardUtil.copyText(context, hex)) "已复制 $hex" else "复制失败")
    }

    // Every item key in this one list must be unique. Family rows use englishName, shade rows use
    // joined shade names, and the title and hint use fixed strings. A duplicate key would crash
    // the LazyColumn.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 组选择
        items(MD_FAMILIES, key = { it.englishName }) { family ->
            FamilyRow(family, selected = family == selected) { selectedIndex = MD_FAMILIES.indexOf(family) }
        }

        // 阶色网格
        item(key = "shades-title") {
            Text(
                "${selected.name} · ${selected.englishName}",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // 每行 2 列显示（奇数末行只有一个时右侧用 Spacer 占位、不拉伸）
        val rows = selected.shades.chunked(2)
        // The key joins the row's shade names with the default ", " separator. For example, shades
        // named 50 and 100 give the key "50, 100".
        items(rows, key = { row -> row.joinToString { it.name } }) { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each card takes weight 1f, so two cards split the row's width equally after the
                // 12dp gap.
                row.forEach { shade ->
                    ShadeCard(
                        name = shade.name,
                        hex = shade.hex,
                        onClick = { copyHex(shade.hex) },
                        modifier = Modifier.weight(1f),
                    )
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        item(key = "hint") {
            Text(
                "点击色块复制 hex。色块用对应 hex 染底。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** 组选择行：左彩色块 + 中文名 + 英文名 + hex。 */
@Composable
private fun FamilyRow(family: MdFamily, selected: Boolean, onClick: () -> Unit) {
    // The selected family gets a primary-coloured border and a surfaceContainerLow fill. Other
    // families get an outlineVariant border on a surface fill.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.surfaceContainerLow else MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The swatch goes through parseHex, so a malformed mainHex shows as grey and does not
            // throw during composition.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(parseHex(family.mainHex)),
            )
            Spacer(Modifier.width(12.dp))
            // The weighted column takes all leftover width, which pushes the hex text to the row's
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(family.name, style = MaterialTheme.typography.titleSmall)
                Text(
                    family.englishName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                family.mainHex,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** 阶色块：底色用 hex，前景对比色小字；点击复制。 */
@Composable
private fun ShadeCard(name: String, hex: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val bg = parseHex(hex)
    // Dark text goes on light backgrounds and white text on everything else, following the isLight
    // threshold.
    val onBg = if (isLight(bg)) Color(0xFF1A1A1A) else Color.White
    Box(
        modifier
            .height(64.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(10.dp),
    ) {
        Column {
            Text(name, color = onBg, style = MaterialTheme.typography.labelMedium)
            Text(hex, color = onBg, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * parseColor throws IllegalArgumentException for strings it cannot read, and this catch turns
 * those into grey. The ARGB Int it returns is wrapped as a Compose Color.
 */
private fun parseHex(hex: String): Color {
    return try {
        Color(android.graphics.Color.parseColor(hex))
    } catch (e: IllegalArgumentException) {
        Color.Gray
    }
}

/** 简单明度判断决定前景色。 */
private fun isLight(color: Color): Boolean {
    // Compose colour channels are floats from 0 to 1, weighted 0.299, 0.587 and 0.114. Pure yellow
    // #FFFF00 scores 0.886, which is light and gets dark text. Pure red #FF0000 scores 0.299 and
    // gets white text.
    val luma = (0.299f * color.red + 0.587f * color.green + 0.114f * color.blue)
    return luma > 0.6f
}
