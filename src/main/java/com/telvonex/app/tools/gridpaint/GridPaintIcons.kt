/*
 * Holds five icon composables that serve as button contents on the grid paint screen. Each is a
 * fixed lambda that draws one filled Material icon with a content description.
 */
package com.telvonex.app.tools.gridpaint

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardReturn
import androidx.compose.material.icons.filled.SpaceBar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * 网格画板界面按钮用到的图标内容。
 */
internal object GridPaintIcons {
  /**
   * Screen readers speak the contentDescription strings, so editing them changes what users hear
   * but not the drawn icon.
   */
  internal val clearStripIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Delete, contentDescription = "清空字条")
  }


  internal val spaceIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.SpaceBar, contentDescription = "空格")
  }


  internal val newlineIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.KeyboardReturn, contentDescription = "换行")
  }


  internal val backspaceIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Backspace, contentDescription = "退格")
  }


  internal val commitCharIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Check, contentDescription = "收字")
  }

}
