/*
 * Defines the gradient tool as one ZTool value with an id, texts, an icon and a content lambda
 * that renders GradientScreen.
 */
package com.telvonex.app.tools.gradient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gradient

import com.telvonex.app.tools.ZTool

val gradientTool = ZTool(
    id = "gradient",
    title = "渐变色调色",
    description = "多色点线性渐变，调角度，复制 CSS",
    icon = Icons.Filled.Gradient,
    content = { GradientScreen(it) },
)
