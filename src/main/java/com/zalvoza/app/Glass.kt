/*
 * Builds the glossy background look and springy press feedback for views. pill makes a fresh
 * rounded background with a Sheen highlight layered on top. glaze adds the same Sheen to a
 * TextView that already has a solid GradientDrawable, and tags the view so a repeat call does
 * nothing. jelly wires a click listener plus a touch listener that calls press, which drives
 * per-view scale springs cached in view tags, so every press retargets the same animations. isDark
 * picks Sheen's weaker highlight and deeper bottom shade for dark fills.
 */
package com.zalvoza.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

/**
 * UI 系统：液体玻璃（头顶高光）+ Q 弹动效（弹簧回弹）。
 *
 *  - 高光是自绘 Drawable，叠在原背景之上（LayerDrawable）。
 *  - 动效基于 DynamicAnimation 弹簧：按下快速压缩，松手按 Jelly 参数回弹。
 */
object Glass {

    /** Q 弹参数：sx/sy=按压缩放，damp=回弹阻尼比，stiff=刚度(越硬弹感越强) */
    class Jelly(val sx: Float, val sy: Float, val dampX: Float, val dampY: Float,
                  val stiff: Float = 520f)

    /**
     * On press, height squashes more than width (0.90 versus 0.95). Release damping below 1 lets
     * the view overshoot and wobble before settling at scale 1.
     */
    val STD   = Jelly(0.95f, 0.90f, 0.42f, 0.36f)  // 默认参数

    /**
     * 生成一枚液体玻璃单元素背景：纯色胶囊 + 头顶白色高光 + 顶沿反光描边。
     * @param fill     基色
     * @param radiusDp 圆角，负数=胶囊；卡片可传小值
     */
    fun pill(ctx: Context, fill: Int, radiusDp: Float = -1f): Drawable {
        val density = ctx.resources.displayMetrics.density
        /**
         * A negative radiusDp means capsule: 999dp exceeds half of any ordinary view height, so
         * the ends draw fully round. Sheen gets -1 instead and computes half its own height.
         */
        val r = if (radiusDp < 0f) density * 999f else radiusDp * density
        val base = GradientDrawable().apply {
            setColor(fill); cornerRadius = r
        }
        val sheen = Sheen(radius = if (radiusDp < 0f) -1f else r, dark = isDark(fill))
        return LayerDrawable(arrayOf(base, sheen))
    }

    /**
     * 给一个已经设好颜色背景的 TextView 追加液体玻璃高光层。
     * 半透明 a<60 的直接跳过。幂等。
     */
    fun glaze(v: View) {
        // The glass_tag check makes glaze idempotent, so the highlight never stacks twice on one
        // view.
        if (v !is TextView || v.getTag(R.id.glass_tag) != null) return
        val g = (v.background as? GradientDrawable) ?: return
        val cs = g.color ?: return
        val col = cs.defaultColor
        // Backgrounds with alpha under 60 stay plain.
        if (Color.alpha(col) < 60) return
        v.setTag(R.id.glass_tag, true)
        // An OVAL shape passes -1, so Sheen rounds with half the height.
        val rad = if (g.shape == GradientDrawable.OVAL) -1f else g.cornerRadius
        v.background = LayerDrawable(arrayOf<Drawable>(g, Sheen(rad, isDark(col))))
    }

    // ── 每个 View 复用同一弹簧：重新启动时从当前形变接着回弹 ──
    private fun spring(v: View, prop: DynamicAnimation.ViewProperty, tag: Int): SpringAnimation {
        // The animation is created once per view and property and stored under the tag id. A new
        // press or release then continues from the current scale instead of jumping.
        var a = v.getTag(tag) as? SpringAnimation
        if (a == null) { a = SpringAnimation(v, prop); v.setTag(tag, a) }
        return a
    }

    fun press(v: View, j: Jelly, down: Boolean) {
        val ax = spring(v, DynamicAnimation.SCALE_X, R.id.jelly_x)
        val ay = spring(v, DynamicAnimation.SCALE_Y, R.id.jelly_y)
        // Press targets sx/sy with stiffness 1400 and damping 0.9, so the view follows the finger
        // with little bounce. Release targets 1 with the Jelly stiffness, and Y gets 0.78 of it:
        // with STD, X uses 520 and Y about 406, so height lags and wobbles longer than width.
        if (down) {
            // 按下：高刚度，跟手压下
            ax.spring = SpringForce(j.sx).setStiffness(1400f).setDampingRatio(0.9f)
            ay.spring = SpringForce(j.sy).setStiffness(1400f).setDampingRatio(0.9f)
        } else {
            ax.spring = SpringForce(1f).setStiffness(j.stiff).setDampingRatio(j.dampX)
            ay.spring = SpringForce(1f).setStiffness(j.stiff * 0.78f).setDampingRatio(j.dampY)
        }
        ax.start(); ay.start()
    }

    /**
     * Q 弹触感 + 点击：按下/松手驱动弹簧缩放，点击照常交给 onClick。
     */
    fun jelly(v: View, j: Jelly = STD, onClick: () -> Unit) {
        v.isClickable = true
        v.setOnClickListener { onClick() }
        v.setOnTouchListener { vv, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> press(vv, j, true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> press(vv, j, false)
            }
            false // 不消费 -> 系统判定点击照常触发 performClick
        }
        v.markPressHandled()
    }

    // ── 高光层 ──────────────────────────────────────────────
    /**
     * 液体玻璃高光：上白下暗的半透明渐变填充 + 顶部亮、底部压暗的描边。
     * dark 基色时高光减弱、底部压暗加深。
     */
    class Sheen(private val radius: Float, private val dark: Boolean) : Drawable() {
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val r = RectF()
        override fun draw(c: Canvas) {
            val b = bounds
            if (b.isEmpty) return
            r.set(b)
            // Negative radius means capsule, for example 24 for a view 48px tall.
            val rad = if (radius < 0f) r.height() / 2f else radius
            // 底子：上白→中透→底部微暗
            val topA = if (dark) 70 else 110
            // The shader is rebuilt on every draw because its endpoints follow the current bounds.
            fill.shader = LinearGradient(0f, r.top, 0f, r.bottom,
                intArrayOf(Color.argb(topA, 255, 255, 255), Color.argb(0, 255, 255, 255),
                    Color.argb(if (dark) 30 else 14, 0, 0, 0)),
                floatArrayOf(0f, 0.52f, 1f), Shader.TileMode.CLAMP)
            c.drawRoundRect(r, rad, rad, fill)
            // 顶沿反光描边：线宽随高度
            val stroke = (b.height() / 40f).coerceIn(0.8f, 1.6f) * 1.2f
            rim.strokeWidth = stroke
            rim.shader = LinearGradient(0f, r.top, 0f, r.bottom,
                intArrayOf(Color.argb(if (dark) 150 else 210, 255, 255, 255),
                    Color.argb(40, 255, 255, 255),
                    Color.argb(if (dark) 60 else 26, 0, 0, 0)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            // 内缩半笔宽（描边中心线对齐轮廓）
            val inset = stroke / 2f
            // r is reused, so it is reset from bounds at the start of each draw. Here it shrinks
            // by half the stroke so the rim's outer edge meets the fill's edge, and the radius
            // drops by the same amount to stay concentric.
            r.inset(inset, inset)
            c.drawRoundRect(r, rad - inset, rad - inset, rim)
        }
        /**
         * Alpha and color filter apply to both paints, so the fill and the rim fade together.
         */
        override fun setAlpha(a: Int) { fill.alpha = a; rim.alpha = a }
        override fun setColorFilter(cf: ColorFilter?) { fill.colorFilter = cf; rim.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    private fun isDark(c: Int): Boolean {
        // Integer luma uses weights of 299, 587 and 114 per thousand. Pure red (255,0,0) gives 76,
        // which is under 110, so it counts as dark; white gives 255.
        val l = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
        return l < 110
    }
}
