/*
 * Names the three kinds of grid template lines.
 */
package com.telvonex.app.tools.gridpaint.logic

enum class GridLineKind {
    /** The four edges of the unit square. */
    BORDER,
    /** The vertical (x = 0.5) and horizontal (y = 0.5) middle axes. */
    CROSS,
    /** The two corner-to-corner diagonals. */
    DIAGONAL,
}
