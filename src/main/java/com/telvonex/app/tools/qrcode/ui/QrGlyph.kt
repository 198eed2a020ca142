/*
 * Draws a fixed 7x7 decorative QR-like glyph on a Canvas, with one rounded square in color for
 * every 'X' in GlyphPattern and the other cells left empty.
 */
package com.telvonex.app.tools.qrcode.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

// Patrón de 7x7: X = módulo oscuro, . = claro. Es decorativo, no escaneable.
private val GlyphPattern = listOf(
    "XXX.XXX",
    "X.X.X.X",
    "XXX.XXX",
    ".......",
    "XXX.X.X",
    "X.X..X.",
    "XXX.X.X"
)

/**
 * Dibujo vectorial de un QR genérico (sin un código real escaneable), usado como
 * arte decorativo. No es un QR funcional.
 */
@Composable
fun QrGlyph(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onPrimaryContainer
) {
    Canvas(modifier = modifier) {
        val cells = GlyphPattern.size
        val minSide = size.minDimension
        // The grid fits the shorter side, so the glyph stays square and anchored at the top-left.
        // In a 140x100 px area each module is 100/7 ≈ 14.3 px.
        val module = minSide / cells
        val gap = module * 0.07f
        val corner = module * 0.22f
        // The gap is taken from both sides of every cell, so adjacent squares are separated by two
        // gaps. With a 14.3 px module the gap is about 1 px and each square is about 12.3 px, with
        // corners of about 3.1 px.
        val moduleSize = module - 2 * gap

        for (row in 0 until cells) {
            for (col in 0 until cells) {
                if (GlyphPattern[row][col] == 'X') {
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(
                            col * module + gap,
                            row * module + gap
                        ),
                        size = Size(moduleSize, moduleSize),
                        cornerRadius = CornerRadius(corner, corner)
                    )
                }
            }
        }
    }
}
