/*
 * Defines the image stitching tool entry: its id, display texts, icon and a lambda composing
 * StitchScreen.
 */
package com.telvonex.app.tools.imagestitch

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import com.telvonex.app.tools.ZTool

val imageStitchTool = ZTool(
    id = "image-stitch",
    title = "图片拼接",
    description = "多张图横向或竖向拼成一张",
    icon = Icons.Filled.Image,
    content = { StitchScreen() }
)
