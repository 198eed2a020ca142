/*
 * Draws one of a fixed set of line icons on a canvas, with coordinates written for a 24-unit
 * square and stretched to the view's actual width and height. Changing kind or tint invalidates
 * the view, and onDraw then recolors both paints, scales the canvas and picks one branch per kind
 * that strokes lines, polylines, arcs and rounded rectangles through small helpers. Every branch
 * reuses the same Path and RectF, so each one resets or sets them before drawing.
 */
package com.zalvoza.app.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Crisp line icons drawn with strokes (no assets, no font). All icons are authored on a
 * 24×24 grid and scaled to the view size, so they stay sharp on any density.
 */
class IconView(ctx: Context, kind: Kind, tint: Int = Ui.ICON) : View(ctx) {
    /**
     * Each constant selects one branch of onDraw; STOP and CLEAR share a drawing, and STAR and
     * STAR_FILL differ only in being stroked or filled.
     */
    enum class Kind {
        BACK, FORWARD, HOME, REFRESH, STOP, MENU, DOWNLOAD, STAR, STAR_FILL,
        SEARCH, CLEAR, LOCK, BOOKMARK, HISTORY, SHARE, LINK, DESKTOP, TRASH,
        UP, DOWN, GLOBE, PLUS, TABS, REOPEN, WARN, CODE
    }

    var kind: Kind = kind
        set(v) { field = v; invalidate() }
    var tint: Int = tint
        set(v) { field = v; invalidate() }

    /**
     * The 1.8 width is in grid units and scales with the canvas, so on a 48-pixel view (scale 2)
     * strokes come out 3.6 pixels wide.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Used for solid shapes such as the refresh arrow head, the menu dots and the filled star.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val p = Path()
    private val rect = RectF()

    private fun line(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) = c.drawLine(x1, y1, x2, y2, stroke)

    /** Polyline/polygon through pairs of coordinates. */
    private fun poly(c: Canvas, close: Boolean, vararg v: Float) {
        // Expects an even count of at least two values read as x,y pairs: 11,6,5,12,11,18 moves to
        // (11,6), then draws to (5,12) and (11,18), which is the back chevron.
        p.reset(); p.moveTo(v[0], v[1])
        var i = 2
        while (i < v.size) { p.lineTo(v[i], v[i + 1]); i += 2 }
        if (close) p.close()
        c.drawPath(p, stroke)
    }

    override fun onDraw(canvas: Canvas) {
        // Both colors are reapplied on every draw because the STAR_FILL branch overwrites the fill
        // color with a fixed value, which would otherwise carry over to later icons.
        stroke.color = tint; fill.color = tint
        canvas.save()
        // Width and height are scaled separately, so a non-square view stretches the icon; the
        // restore at the end undoes the scale.
        val sx = width / 24f; val sy = height / 24f
        canvas.scale(sx, sy)
        when (kind) {
            Kind.BACK -> { line(canvas, 19f, 12f, 5f, 12f); poly(canvas, false, 11f, 6f, 5f, 12f, 11f, 18f) }
            Kind.FORWARD -> { line(canvas, 5f, 12f, 19f, 12f); poly(canvas, false, 13f, 6f, 19f, 12f, 13f, 18f) }
            Kind.HOME -> {
                poly(canvas, false, 3.5f, 11f, 12f, 4f, 20.5f, 11f)
                poly(canvas, false, 6f, 9.5f, 6f, 20f, 18f, 20f, 18f, 9.5f)
            }
            Kind.REFRESH -> {
                // The arc starts at -60 degrees and sweeps 290, so it ends at 230 degrees, which
                // is where the arrow head below is placed on the radius-7 circle.
                rect.set(5f, 5f, 19f, 19f); canvas.drawArc(rect, -60f, 290f, false, stroke)
                // Arrow head at the arc's end (230°), pointing along the tangent
                val a = Math.toRadians(230.0)
                val ex = (12.0 + 7.0 * cos(a)).toFloat(); val ey = (12.0 + 7.0 * sin(a)).toFloat()
                // (tx, ty) is the unit tangent in the sweep direction. At 230 degrees the end
                // point is about (7.5, 6.6), the tip lands 3.2 units ahead of it, and the two base
                // corners sit 1.2 units behind it and 3 units to either side.
                val tx = -sin(a).toFloat(); val ty = cos(a).toFloat()
                p.reset(); p.moveTo(ex + tx * 3.2f, ey + ty * 3.2f)
                p.lineTo(ex - tx * 1.2f - ty * 3f, ey - ty * 1.2f + tx * 3f)
                p.lineTo(ex - tx * 1.2f + ty * 3f, ey - ty * 1.2f - tx * 3f)
                p.close(); canvas.drawPath(p, fill)
            }
            Kind.STOP, Kind.CLEAR -> { line(canvas, 6.5f, 6.5f, 17.5f, 17.5f); line(canvas, 17.5f, 6.5f, 6.5f, 17.5f) }
            Kind.MENU -> {
                canvas.drawCircle(12f, 5f, 1.9f, fill); canvas.drawCircle(12f, 12f, 1.9f, fill); canvas.drawCircle(12f, 19f, 1.9f, fill)
            }
            Kind.DOWNLOAD -> {
                line(canvas, 12f, 4f, 12f, 15f); poly(canvas, false, 7f, 10.5f, 12f, 15.5f, 17f, 10.5f)
                line(canvas, 5f, 20f, 19f, 20f)
            }
            Kind.STAR, Kind.STAR_FILL -> {
                p.reset()
                for (i in 0 until 10) {
                    // Even steps are outer points at radius 9 and odd steps are inner corners at
                    // radius 4, spaced 36 degrees apart starting straight up, so i = 0 is the top
                    // point (12, 3.5).
                    val r = if (i % 2 == 0) 9f else 4f
                    val a = -Math.PI / 2 + i * Math.PI / 5
                    val x = 12f + r * cos(a); val y = 12.5f + r * sin(a)
                    if (i == 0) p.moveTo(x.toFloat(), y.toFloat()) else p.lineTo(x.toFloat(), y.toFloat())
                }
                p.close()
                if (kind == Kind.STAR_FILL) { fill.color = 0xFFF5A623.toInt(); canvas.drawPath(p, fill) }
                else canvas.drawPath(p, stroke)
            }
            Kind.SEARCH -> { canvas.drawCircle(10.5f, 10.5f, 6f, stroke); line(canvas, 15f, 15f, 20f, 20f) }
            Kind.LOCK -> {
                rect.set(5.5f, 10.5f, 18.5f, 20.5f); canvas.drawRoundRect(rect, 2.5f, 2.5f, stroke)
                rect.set(8f, 3.5f, 16f, 12f); canvas.drawArc(rect, 180f, 180f, false, stroke)
                line(canvas, 8f, 7.75f, 8f, 10.5f); line(canvas, 16f, 7.75f, 16f, 10.5f)
            }
            Kind.BOOKMARK -> poly(canvas, true, 7f, 4f, 17f, 4f, 17f, 20f, 12f, 16f, 7f, 20f)
            Kind.HISTORY -> {
                canvas.drawCircle(12f, 12f, 8.5f, stroke); poly(canvas, false, 12f, 7f, 12f, 12f, 15.5f, 14f)
            }
            Kind.SHARE -> {
                canvas.drawCircle(18f, 5.5f, 2.6f, stroke); canvas.drawCircle(6f, 12f, 2.6f, stroke); canvas.drawCircle(18f, 18.5f, 2.6f, stroke)
                line(canvas, 8.2f, 10.8f, 15.8f, 6.7f); line(canvas, 8.2f, 13.2f, 15.8f, 17.3f)
            }
            Kind.LINK -> {
                // The nested save lets both rounded links be drawn axis-aligned and then rotated
                // about the center; its restore removes only the rotation and keeps the outer
                // scale.
                canvas.save(); canvas.rotate(-45f, 12f, 12f)
                rect.set(2.5f, 8.5f, 13.5f, 15.5f); canvas.drawRoundRect(rect, 3.5f, 3.5f, stroke)
                rect.set(10.5f, 8.5f, 21.5f, 15.5f); canvas.drawRoundRect(rect, 3.5f, 3.5f, stroke)
                canvas.restore()
            }
            Kind.DESKTOP -> {
                rect.set(3f, 4.5f, 21f, 16f); canvas.drawRoundRect(rect, 2f, 2f, stroke)
                line(canvas, 12f, 16f, 12f, 20f); line(canvas, 8f, 20f, 16f, 20f)
            }
            Kind.TRASH -> {
                line(canvas, 4.5f, 7f, 19.5f, 7f); line(canvas, 10f, 4f, 14f, 4f)
                rect.set(6.5f, 7f, 17.5f, 20.5f); canvas.drawRoundRect(rect, 2f, 2f, stroke)
            }
            Kind.UP -> poly(canvas, false, 6f, 15f, 12f, 9f, 18f, 15f)
            Kind.DOWN -> poly(canvas, false, 6f, 9f, 12f, 15f, 18f, 9f)
            Kind.GLOBE -> {
                canvas.drawCircle(12f, 12f, 9f, stroke); rect.set(7.5f, 3f, 16.5f, 21f); canvas.drawOval(rect, stroke)
                line(canvas, 3f, 12f, 21f, 12f)
            }
            Kind.PLUS -> { line(canvas, 12f, 5f, 12f, 19f); line(canvas, 5f, 12f, 19f, 12f) }
            Kind.TABS -> { rect.set(4f, 4f, 20f, 20f); canvas.drawRoundRect(rect, 4f, 4f, stroke) }
            Kind.REOPEN -> {
                // The 280-degree sweep from 40 degrees stops at 320, leaving an 80-degree gap on
                // the right side of the circle.
                rect.set(5f, 5f, 19f, 19f); canvas.drawArc(rect, 40f, 280f, false, stroke)
                poly(canvas, false, 4f, 4.5f, 5.5f, 9.5f, 10.5f, 8f)
            }
            Kind.WARN -> {
                poly(canvas, true, 12f, 3.5f, 21f, 19.5f, 3f, 19.5f)
                line(canvas, 12f, 9.5f, 12f, 14f)
                canvas.drawCircle(12f, 16.8f, 1f, fill)
            }
            Kind.CODE -> {
                poly(canvas, false, 8.5f, 7f, 3.5f, 12f, 8.5f, 17f)
                poly(canvas, false, 15.5f, 7f, 20.5f, 12f, 15.5f, 17f)
                line(canvas, 13.5f, 5f, 10.5f, 19f)
            }
        }
        canvas.restore()
    }
}
