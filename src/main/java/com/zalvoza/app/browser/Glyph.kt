/*
 * Draws one of six fixed icons, picked by an integer kind, on a 24-unit design grid scaled to the
 * view's shorter side and centred in it. Each onDraw clears the one reused path, sets the stroke
 * width from the scale, and then strokes or fills the shape. An unknown kind draws nothing.
 */
package com.zalvoza.app.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

/**
 * Small vector icons drawn in the given colour on a 24-unit grid,
 * using rounded line caps and joins.
 */
class Glyph(ctx: Context, private val kind: Int, color: Int) : View(ctx) {
    /**
     * Built once per view; onDraw changes its stroke width and style on every frame.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        // Example: a 48x96 view gives s = 2, so the grid covers 48x48 pixels.
        val s = min(width, height) / 24f
        canvas.save()
        // Centres the square grid; for 48x96 this is a shift of 0 across and 24 down.
        canvas.translate((width - 24 * s) / 2f, (height - 24 * s) / 2f)
        paint.strokeWidth = 2f * s
        // Goes back to stroke because PLAY and DOTS switch the shared paint to fill, which would
        // otherwise carry into the next draw.
        paint.style = Paint.Style.STROKE
        path.reset()
        when (kind) {
            FOLDER -> {
                // tab + body
                path.moveTo(3*s, 7*s); path.lineTo(9*s, 7*s); path.lineTo(11*s, 9.5f*s)
                path.lineTo(21*s, 9.5f*s); path.lineTo(21*s, 19*s); path.lineTo(3*s, 19*s); path.close()
                canvas.drawPath(path, paint)
            }
            DOWNLOAD -> {
                path.moveTo(12*s, 4*s); path.lineTo(12*s, 15*s)
                path.moveTo(7*s, 10.5f*s); path.lineTo(12*s, 15.5f*s); path.lineTo(17*s, 10.5f*s)
                path.moveTo(5*s, 20*s); path.lineTo(19*s, 20*s)
                canvas.drawPath(path, paint)
            }
            CHEVRON -> {
                path.moveTo(6*s, 9*s); path.lineTo(12*s, 15*s); path.lineTo(18*s, 9*s)
                canvas.drawPath(path, paint)
            }
            PLAY -> {
                paint.style = Paint.Style.FILL
                path.moveTo(8*s, 5*s); path.lineTo(8*s, 19*s); path.lineTo(19*s, 12*s); path.close()
                canvas.drawPath(path, paint)
            }
            DOTS -> {
                paint.style = Paint.Style.FILL
                // Each dot's radius is the stroke width, which is 2 grid units.
                canvas.drawCircle(5*s, 12*s, paint.strokeWidth, paint)
                canvas.drawCircle(12*s, 12*s, paint.strokeWidth, paint)
                canvas.drawCircle(19*s, 12*s, paint.strokeWidth, paint)
            }
            CLOSE -> {
                path.moveTo(6*s, 6*s); path.lineTo(18*s, 18*s)
                path.moveTo(18*s, 6*s); path.lineTo(6*s, 18*s)
                canvas.drawPath(path, paint)
            }
        }
        // Undoes the translate so later drawing on this canvas is not offset.
        canvas.restore()
    }

    companion object {
        /**
         * These are the values accepted as kind; each one matches one branch in onDraw.
         */
        const val FOLDER = 0; const val DOWNLOAD = 1; const val CHEVRON = 2
        const val PLAY = 3; const val DOTS = 4; const val CLOSE = 5
    }
}
