/*
 * Draws one small vector icon chosen by a string key. Construction parses the key once into a
 * Path, plus a second stroke-only Path for "monitor", and keeps both in fields. onDraw fits the
 * 24-unit grid into the largest centred square of the view, scales the canvas to it, then strokes
 * or fills the stored path with the shared Paint. The keys "windows" and "more" skip the path and
 * are drawn from rectangles and circles. Cap, join and width are set once in init, while colour
 * and style are set again on every draw.
 */
package com.zalvoza.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.graphics.PathParser
import kotlin.math.cos
import kotlin.math.sin

// Line icons drawn from path data on a 24×24 grid and scaled to the view's size.
class IconView(
    ctx: Context,
    private val kind: String,
    private val tint: Int = C.PRIMARY,
    private val filled: Boolean = false,
    private val stroke: Float = 2.2f
) : View(ctx) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Built during construction, so each view parses its path data only once, never per frame; a
     * key that build does not match, such as "windows" or "more", gives an empty Path.
     */
    private val path: Path = build(kind)
    /**
     * Only "monitor" gets this second path. onDraw always strokes it, even when filled is true, so
     * these lines are never filled.
     */
    private val extra: Path? =
        if (kind == "monitor") PathParser.createPathFromPathData("M12 16 V19.5 M7.5 20 H16.5") else null

    init {
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        // Width is in grid units because onDraw scales the canvas before drawing. For example, 2.2
        // on a 48-pixel square view draws about 4.4 pixels wide.
        paint.strokeWidth = stroke
    }

    /**
     * Paired keys share one base outline, and the string appended to it chooses the variant.
     * "micoff" and "camoff" add the diagonal M4 4 L20 20, and "speakeroff" swaps the two waves for
     * an X.
     */
    private fun build(k: String): Path = when (k) {
        "mic", "micoff" -> PathParser.createPathFromPathData(
            "M12 3 Q9 3 9 6 V12 Q9 15 12 15 Q15 15 15 12 V6 Q15 3 12 3 Z M5.5 11 Q5.5 17.5 12 17.5 Q18.5 17.5 18.5 11 M12 17.5 V21 M8.5 21 H15.5" +
            if (k == "micoff") " M4 4 L20 20" else ""
        )
        "cam", "camoff" -> PathParser.createPathFromPathData(
            "M3 7.5 Q3 5.5 5 5.5 H13 Q15 5.5 15 7.5 V16.5 Q15 18.5 13 18.5 H5 Q3 18.5 3 16.5 Z M15 10.5 L21 7 V17 L15 13.5" +
            if (k == "camoff") " M4 4 L20 20" else ""
        )
        "speaker", "speakeroff" -> PathParser.createPathFromPathData(
            "M4 9.5 H8 L13 5.5 V18.5 L8 14.5 H4 Z" +
            if (k == "speaker") " M16 9 Q18 12 16 15 M18.5 6.5 Q22 12 18.5 17.5"
            else " M16.5 9.5 L21.5 14.5 M21.5 9.5 L16.5 14.5"
        )
        "cursor" -> PathParser.createPathFromPathData(
            "M5.75 3 L5.75 18.5 L9.75 14.8 L12.55 21 L15.35 19.8 L12.65 13.8 L18.25 13.4 Z"
        )
        "cast" -> PathParser.createPathFromPathData(
            "M3 8 V6.5 Q3 5 4.5 5 H19.5 Q21 5 21 6.5 V17.5 Q21 19 19.5 19 H14 M3 12 A9 9 0 0 1 12 21 M3 16.5 A4.5 4.5 0 0 1 7.5 21 M3 21 H3.01"
        )
        "refresh" -> PathParser.createPathFromPathData("M21 12 A9 9 0 1 1 18 5.3 M21 3 V8 H16")
        "monitor" -> PathParser.createPathFromPathData("M5 4.5 H19 Q21 4.5 21 6.5 V14 Q21 16 19 16 H5 Q3 16 3 14 V6.5 Q3 4.5 5 4.5 Z")
        "phone" -> PathParser.createPathFromPathData("M8 3 H16 Q17.5 3 17.5 4.5 V19.5 Q17.5 21 16 21 H8 Q6.5 21 6.5 19.5 V4.5 Q6.5 3 8 3 Z M10.5 18 H13.5")
        "hangup", "handset", "hangup2" -> PathParser.createPathFromPathData("M22 16.92v3a2 2 0 0 1-2.18 2 19.79 19.79 0 0 1-8.63-3.07 19.5 19.5 0 0 1-6-6 19.79 19.79 0 0 1-3.07-8.67A2 2 0 0 1 4.11 2h3a2 2 0 0 1 2 1.72 12.84 12.84 0 0 0 .7 2.81 2 2 0 0 1-.45 2.11L8.09 9.91a16 16 0 0 0 6 6l1.27-1.27a2 2 0 0 1 2.11-.45 12.84 12.84 0 0 0 2.81.7A2 2 0 0 1 22 16.92z")
        "pencil" -> PathParser.createPathFromPathData("M5 17 L5 13.1 L14.6 3.5 L18.5 7.4 L8.9 17 Z M3 20.5 H21")
        "image" -> PathParser.createPathFromPathData("M5 3 H19 Q21 3 21 5 V19 Q21 21 19 21 H5 Q3 21 3 19 V5 Q3 3 5 3 Z M3 17 L9 11 L13 15 L16 12 L21 17 M8.2 8.2 H8.21")
        "music" -> PathParser.createPathFromPathData("M10 19 V7.5 L19 5.5 V17 M10 19 A2.6 2.6 0 1 1 7.4 16.4 A2.6 2.6 0 1 1 10 19 M19 17 A2.6 2.6 0 1 1 16.4 14.4 A2.6 2.6 0 1 1 19 17")
        "copy" -> PathParser.createPathFromPathData("M11 9 H19 Q21 9 21 11 V19 Q21 21 19 21 H11 Q9 21 9 19 V11 Q9 9 11 9 Z M5 15 H4 A2 2 0 0 1 2 13 V4 A2 2 0 0 1 4 2 H13 A2 2 0 0 1 15 4 V5")
        "clip" -> PathParser.createPathFromPathData("M20.5 11 L12 19.5 A5 5 0 0 1 4.9 12.4 L13.4 3.9 A3.4 3.4 0 0 1 18.2 8.7 L9.7 17.2 A1.8 1.8 0 0 1 7.2 14.7 L15 6.9")
        "search" -> PathParser.createPathFromPathData("M11 5 A6 6 0 1 1 11 17 A6 6 0 1 1 11 5 M15.3 15.3 L20 20")
        "send" -> PathParser.createPathFromPathData("M4 4.5 L20.5 12 L4 19.5 L6.6 12 Z")
        "chat" -> PathParser.createPathFromPathData("M4 6 Q4 4 6 4 H18 Q20 4 20 6 V13.5 Q20 15.5 18 15.5 H9.5 L4.8 19.5 V6 Z M8.3 9.8 H8.31 M12 9.8 H12.01 M15.7 9.8 H15.71")
        "chev" -> PathParser.createPathFromPathData("M9 5 L16 12 L9 19")
        "back" -> PathParser.createPathFromPathData("M15 5 L8 12 L15 19")
        "crop" -> PathParser.createPathFromPathData("M6.5 3.5 V6.5 H3.5 M14.5 3.5 H17.5 V6.5 M17.5 14.5 V17.5 H14.5 M6.5 20.5 V17.5 H3.5 M3.5 10.5 H10.5 V17.5 M13.5 6.5 V13.5 H20.5")
        "globe" -> PathParser.createPathFromPathData("M12 3 A9 9 0 1 1 12 21 A9 9 0 1 1 12 3 Z M3 12 H21 M12 3 Q16.5 7.5 16.5 12 Q16.5 16.5 12 21 Q7.5 16.5 7.5 12 Q7.5 7.5 12 3 Z")
        "android" -> PathParser.createPathFromPathData("M6.5 11.5 A5.5 5 0 0 1 17.5 11.5 M6.5 11.5 V17 Q6.5 19 8.5 19 H15.5 Q17.5 19 17.5 17 V11.5 M9.2 6.8 L10.6 9.2 M14.8 6.8 L13.4 9.2 M10 14 H10.01 M14 14 H14.01")
        "download" -> PathParser.createPathFromPathData("M12 4 V14.5 M7.5 10.8 L12 15.3 L16.5 10.8 M4.5 19.5 H19.5")
        "grid" -> PathParser.createPathFromPathData("M5 5 H10 V10 H5 Z M14 5 H19 V10 H14 Z M5 14 H10 V19 H5 Z M14 14 H19 V19 H14 Z")
        // gear is computed with trigonometry rather than parsed from path data.
        "gear" -> gear()
        "star" -> PathParser.createPathFromPathData("M12 4 L14.3 9.2 L20 9.9 L15.9 13.8 L17 19.4 L12 16.7 L7 19.4 L8.1 13.8 L4 9.9 L9.7 9.2 Z")
        "zip" -> PathParser.createPathFromPathData("M14 3 H7.5 Q5.5 3 5.5 5 V19 Q5.5 21 7.5 21 H16.5 Q18.5 21 18.5 19 V7.5 Z M10.8 3 V5.5 H13.2 V3 M10.8 8 H13.2 V10.5 H10.8 Z")
        "folder" -> PathParser.createPathFromPathData("M3 7 Q3 5 5 5 H9 L11.2 7.2 H19 Q21 7.2 21 9.2 V17 Q21 19 19 19 H5 Q3 19 3 17 Z")
        "file" -> PathParser.createPathFromPathData("M14 3 H7.5 Q5.5 3 5.5 5 V19 Q5.5 21 7.5 21 H16.5 Q18.5 21 18.5 19 V7.5 Z M14 3 V6.5 Q14 7.5 15 7.5 H18.5")
        "user" -> PathParser.createPathFromPathData("M12 3.5 A4.5 4.5 0 1 1 12 12.5 A4.5 4.5 0 1 1 12 3.5 Z M3.5 21 Q3.5 14.5 12 14.5 Q20.5 14.5 20.5 21")
        "scan" -> PathParser.createPathFromPathData("M4 8 V6 Q4 4 6 4 H8 M16 4 H18 Q20 4 20 6 V8 M20 16 V18 Q20 20 18 20 H16 M8 20 H6 Q4 20 4 18 V16 M8 12 H16")
        "play" -> PathParser.createPathFromPathData("M8.5 5.8 L18 12 L8.5 18.2 Z")
        "smile" -> PathParser.createPathFromPathData("M12 3 A9 9 0 1 1 12 21 A9 9 0 1 1 12 3 Z M8 14 Q12 18 16 14 M9 9.6 H9.01 M15 9.6 H15.01")
        "check" -> PathParser.createPathFromPathData("M20 6 L9 17 L4 12")
        "check2" -> PathParser.createPathFromPathData("M2 12.8 L6.4 17.2 L15.6 6.8 M10.2 15.2 L12.4 17.2 L21.8 6.8")
        "minimize" -> PathParser.createPathFromPathData("M4 6 Q4 4 6 4 H13 Q15 4 15 6 V10 Q15 12 13 12 H6 Q4 12 4 10 Z M11 14 H18 Q20 14 20 16 V18 Q20 20 18 20 H13 Q11 20 11 18 Z")
        else -> Path()
    }

    // Gear outline: 8 teeth between an inner and outer radius around (12, 12), plus a round hole.
    private fun gear(): Path {
        val p = Path()
        // Centre (12, 12) is the middle of the 24-unit grid, so the gear lines up with the
        // path-data icons.
        val n = 8; val ox = 12f; val oy = 12f; val hole = 3.1f
        val outerR = 9.6; val innerR = 7.3
        // With 8 teeth, each tooth owns 2π/8 ≈ 0.785 rad, or 45°.
        val step = 2 * Math.PI / n
        for (k in 0 until n) {
            val a = k * step
            // The array holds (angle, radius) pairs for each tooth: inner base, outer top, outer
            // top, inner base. The top spans 0.34 of a step, about 15°, and the base spans 0.6 of
            // a step, about 27°. The inner points of neighbouring teeth are joined by a straight
            // line.
            val pts = doubleArrayOf(a - 0.30 * step, innerR, a - 0.17 * step, outerR, a + 0.17 * step, outerR, a + 0.30 * step, innerR)
            for (q in 0 until 4) {
                val ang = pts[q * 2]; val rr = pts[q * 2 + 1].toFloat()
                // For k=0, q=0 the angle is -0.30·0.785 ≈ -0.236 rad at radius 7.3. That gives x ≈
                // 12 + 7.10 = 19.10 and y ≈ 12 − 1.70 = 10.30.
                val x = cos(ang).toFloat() * rr + ox
                val y = rr * sin(ang).toFloat() + oy
                // Only the very first point starts a contour. The remaining 31 points continue it,
                // so all teeth form one polygon.
                if (k == 0 && q == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
        }
        // Closing joins the last inner point of tooth 7 back to the first inner point of tooth 0.
        p.close()
        // The hole is a separate closed contour in the same Path, so one drawPath call strokes it
        // along with the outline.
        p.addCircle(ox, oy, hole, Path.Direction.CW)
        return p
    }

    override fun onDraw(canvas: Canvas) {
        // Scaling by the shorter side keeps the grid square and fully visible. For example, on a
        // 48×32 view s = 32/24 ≈ 1.33, dx = (48 − 32)/2 = 8 and dy = 0, so the icon is centred
        // horizontally.
        val s = Math.min(width, height) / 24f
        val dx = (width - 24f * s) / 2f
        val dy = (height - 24f * s) / 2f
        // Saving first means restore removes the translate, scale and any rotate, so they do not
        // leak into drawing done later on the same canvas.
        canvas.save()
        canvas.translate(dx, dy)
        canvas.scale(s, s)
        // `hangup` rotates +135° about its own centre;
        // `hangup2`/`handset` leave it unrotated.
        if (kind == "hangup") canvas.rotate(135f, 12f, 12f)
        // Checked by key, not by path, because build gives these keys an empty Path.
        if (kind == "windows") {
            // Drawn directly as four filled quadrants.
            paint.style = Paint.Style.FILL
            paint.color = tint
            // Coordinates are grid units, so these rectangles scale like every other icon.
            canvas.drawRect(RectF(3.0f, 3.6f, 10.9f, 11.6f), paint)
            canvas.drawRect(RectF(13.1f, 2.6f, 21.0f, 11.6f), paint)
            canvas.drawRect(RectF(3.0f, 12.4f, 10.9f, 20.4f), paint)
            canvas.drawRect(RectF(13.1f, 12.4f, 21.0f, 21.4f), paint)
        } else if (kind == "more") {
            // Three small filled circles (3 dots), not a stroke icon.
            paint.style = Paint.Style.FILL
            paint.color = tint
            canvas.drawCircle(5.0f, 12.0f, 1.7f, paint)
            canvas.drawCircle(12.0f, 12.0f, 1.7f, paint)
            canvas.drawCircle(19.0f, 12.0f, 1.7f, paint)
        } else {
            paint.color = tint
            // FILL_AND_STROKE fills the interior and still draws the outline at stroke width, so
            // filled icons keep their rounded edges and size.
            paint.style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
            canvas.drawPath(path, paint)
            // Style is forced back to STROKE for the extra path. The next draw sets it again, so
            // the change does not carry over.
            extra?.let { paint.style = Paint.Style.STROKE; canvas.drawPath(it, paint) }
        }
        // Returns the canvas to the state it had before save.
        canvas.restore()
    }
}
