/*
 * The tools screen: ToolsAppAnimatedContent switches between the grid of ToolRegistry's tools and
 * the open tool's host. Text shared into the app (ACTION_SEND text/plain) waits in sharedText until
 * a tool consumes it through its ToolContext.
 */
package com.zalvoza.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvonex.app.core.Prefs
import com.telvonex.app.core.ui.ToolTopBar
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.ToolRegistry
import com.telvonex.app.tools.ZTool
import com.telvonex.app.ui.theme.ZalvozaTheme

/** Text shared into the app, until a tool consumes it (ToolContext.sharedText / consumeSharedText). */
private var sharedText by mutableStateOf<String?>(null)

class ToolsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(applicationContext)
        if (savedInstanceState == null && intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        }
        setContent {
            ZalvozaTheme {
                val gridState = rememberLazyGridState()
                val currentTool = remember { mutableStateOf<ZTool?>(null) }
                val host = remember { ToolsAppAnimatedContent(::finish, gridState, currentTool) }
                AnimatedContent(currentTool.value, label = "tool") { tool -> with(host) { Content(tool) } }
            }
        }
    }
}

@Composable
fun ToolbarGrid(modifier: Modifier, onOpenTool: (ZTool) -> Unit, state: LazyGridState) {
    val tools = ToolRegistry.tools
    val cells = remember(onOpenTool) { ToolbarGridItem(tools, onOpenTool) }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(104.dp),
        modifier = modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(tools.size, key = { tools[it].id }) { index -> with(cells) { Item(index) } }
    }
}

@Composable
fun LazyGridItemScope.ToolButton(tool: ZTool, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().animateItem()) {
        Column(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(tool.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(tool.title, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center, maxLines = 2)
        }
    }
}

/** Shows [tool] with its ToolContext: a top bar (title, back) unless it is full screen, and a snackbar host. */
@Composable
fun ToolHost(tool: ZTool, onBack: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    val ctx = ToolContext(snackbar, sharedText, { sharedText = null }, onBack)
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = { if (!tool.fullScreen) ToolTopBar(tool.title, onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) { tool.content(ctx) }
    }
}
