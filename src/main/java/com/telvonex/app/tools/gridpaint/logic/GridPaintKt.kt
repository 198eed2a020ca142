/*
 * Holds two top-level layout helpers. layoutStrip wraps chars and spaces greedily into rows of
 * height charPx. It returns placements for chars only, since spaces just advance x. trimBounds
 * scans a pixel array for the box of non-background pixels.
 */
@file:JvmName("GridPaintKt")

package com.telvonex.app.tools.gridpaint.logic

import kotlin.ranges.coerceIn

/**
 * Greedy line wrap for a single font strip, in pixels. Units are chars
 * ([StripKind.CHAR], each [charPx] wide), spaces ([StripKind.SPACE],
 * [spacePx] wide) and forced breaks ([StripKind.NEWLINE]). A char or space
 * that does not fit on a non-empty line moves to a fresh one; an item wider
 * than [maxWidthPx] on an empty line simply overflows.
 */
fun layoutStrip(
    kinds: List<StripKind>,
    charPx: Float,
    spacePx: Float,
    maxWidthPx: Float,
): StripLayout {
    val placements = ArrayList<Placed>()
    var x = 0f
    var y = 0f

    fun newRow() {
        x = 0f
        y += charPx
    }

    kinds.forEachIndexed { i, kind ->
        when (kind) {
            StripKind.NEWLINE -> newRow()
            StripKind.SPACE -> {
                // The x > 0 test lets the first item of a row overflow instead of looping. A space
                // that wraps still advances x, so the new row starts with a space. For example,
                // with charPx 10 and maxWidthPx 25, the third char wraps to y 10, giving height
                // 20.
                if (x > 0f && x + spacePx > maxWidthPx) newRow()
                x += spacePx
            }
            StripKind.CHAR -> {
                if (x > 0f && x + charPx > maxWidthPx) newRow()
                placements.add(Placed(i, x, y, charPx))
                x += charPx
            }
        }
    }
    // A trailing NEWLINE still adds an empty row to the height.
    val height = if (kinds.isEmpty()) 0f else y + charPx
    return StripLayout(placements, maxWidthPx, height)
}

/**
 * Bounding box of the pixels that differ from [bg], grown by [padding]
 * and clamped to the bitmap. `null` when the image holds only background.
 */
fun trimBounds(
    pixels: IntArray,
    width: Int,
    height: Int,
    bg: Int,
    padding: Int,
): TrimRect? {
    // Starting min at the size and max at -1 means any hit moves both.
    var minX = width
    var minY = height
    var maxX = -1
    var maxY = -1
    for (y in 0 until height) {
        for (x in 0 until width) {
            if (pixels[y * width + x] != bg) {
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }
    }
    if (maxX < 0) return null
    // Right and bottom add 1 to become exclusive. For example, a single pixel at (3, 2) with
    // padding 1 gives (2, 1, 5, 4).
    return TrimRect(
        left = (minX - padding).coerceIn(0, width),
        top = (minY - padding).coerceIn(0, height),
        right = (maxX + 1 + padding).coerceIn(0, width),
        bottom = (maxY + 1 + padding).coerceIn(0, height),
    )
}
