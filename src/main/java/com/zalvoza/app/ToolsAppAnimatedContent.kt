/*
 * Switches between a tool grid and the selected tool's host, depending on the tool passed in. Both
 * branches write the shared currentTool state: picking a grid tool stores it, and the host's
 * callback clears it to null. The back arrow calls onClose. The caller supplies gridState rather
 * than it being created here.
 */
package com.zalvoza.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.telvonex.app.tools.ZTool

internal class ToolsAppAnimatedContent(
  private val onClose: () -> Unit,
  private val gridState: LazyGridState,
  private val currentTool: MutableState<ZTool?>,
) {
  /** Shows the tool grid when no tool is selected, otherwise hosts the selected tool. */
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  fun AnimatedContentScope.Content(tool: ZTool?) {
    // A null tool means nothing is selected, so the top bar and the grid are shown.
    if (tool == null) {
      Scaffold(
        topBar = {
          TopAppBar(
            title = { Text("Zalvoza") },
            navigationIcon = {
              IconButton(onClick = onClose) {
                Icon(
                  Icons.AutoMirrored.Filled.ArrowBack,
                  contentDescription = "Back",
                )
              }
            },
            colors = TopAppBarDefaults.topAppBarColors(
              // Theme.kt's SurfaceCard and Ink, through the roles they fill
              containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
              navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
              titleContentColor = MaterialTheme.colorScheme.onBackground,
            ),
          )
        },
        containerColor = MaterialTheme.colorScheme.background, // Theme.kt's Canvas
      ) { padding ->
        val selectTool: (ZTool) -> Unit = remember {
          { selected -> currentTool.value = selected }
        }
        // The Scaffold's padding keeps the grid below the top bar. Because gridState comes from
        // the constructor, the caller keeps its scroll position while a tool is open.
        ToolbarGrid(
          Modifier.padding(padding),
          selectTool,
          gridState,
        )
      }
    } else {
      // Writing null into currentTool sets the same "no tool" state this branch tests, so this
      // callback leads back to the grid.
      val backToGrid: () -> Unit = remember { { currentTool.value = null } }
      ToolHost(
        tool,
        backToGrid,
      )
    }
  }
}
