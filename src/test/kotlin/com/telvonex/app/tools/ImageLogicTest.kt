/*
 * Checks the edge cases of the image tools' pure logic: mirage blending, rounded corners, blur,
 * stitch layout, grid-paint strip layout and trimming, hex colour parsing and draw-board history.
 * Pixels are plain ARGB ints in row-major arrays, so each check indexes as y * width + x. The
 * mirage test verifies the blend by compositing each output pixel over white and over black,
 * rather than by comparing exact values.
 */
package com.telvonex.app.tools

import com.telvonex.app.tools.blur.logic.ImageBlur
import com.telvonex.app.tools.drawboard.logic.DrawBoard
import com.telvonex.app.tools.drawboard.logic.DrawStroke
import com.telvonex.app.tools.drawboard.logic.History
import com.telvonex.app.tools.drawboard.logic.Pt
import com.telvonex.app.tools.gridpaint.logic.StripKind
import com.telvonex.app.tools.gridpaint.logic.TrimRect
import com.telvonex.app.tools.gridpaint.logic.layoutStrip
import com.telvonex.app.tools.gridpaint.logic.trimBounds
import com.telvonex.app.tools.imagestitch.logic.ImageStitch
import com.telvonex.app.tools.mirage.logic.MirageTank
import com.telvonex.app.tools.roundpic.logic.RoundedCorner
import com.telvonex.app.tools.solidcolor.logic.SolidColor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Edge cases of the image tools' pixel and geometry logic (the jobs' flows are in com.zalvoza.app.ImageToolsTest). */
class ImageLogicTest {
    /**
     * An opaque ARGB gray with all three channels at v, e.g. gray(128) = 0xFF808080.
     */
    private fun gray(v: Int) = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
    private fun alpha(p: Int) = (p ushr 24) / 255.0
    /**
     * Reads the blue channel, which for these grays equals the red and green channels.
     */
    private fun level(p: Int) = (p and 0xFF).toDouble()

    @Test fun mirageShowsTheSurfaceOverWhiteAndTheHiddenOverBlack() {
        val levels = listOf(0, 37, 128, 200, 255)
        // All 25 surface/hidden pairs built from the five levels.
        val pairs = levels.flatMap { s -> levels.map { h -> s to h } }
        val out = MirageTank.blend(pairs.map { gray(it.first) }.toIntArray(), pairs.map { gray(it.second) }.toIntArray(), 1f)
        pairs.forEachIndexed { i, (s, h) ->
            val a = alpha(out[i])
            // Over white a·c + (1−a)·255 must land at 127.5 + s/2, the surface squeezed into the
            // upper half; over black a·c must be h/2. For 0/255 both give 127.5, which forces a =
            // 1; the 1.5 tolerance absorbs 8-bit rounding.
            assertEquals("$s/$h over white", 127.5 + s / 2.0, a * level(out[i]) + (1 - a) * 255, 1.5)
            assertEquals("$s/$h over black", h / 2.0, a * level(out[i]), 1.5)
        }
        assertEquals(0, out[pairs.indexOf(255 to 0)] ushr 24)               // white over black hidden: fully clear
        assertEquals(255, out[pairs.indexOf(0 to 255)] ushr 24)             // black surface, white hidden: opaque
        // Factor 0 darkens the hidden image fully, so even gray(255) must show as black over
        // black.
        val dark = MirageTank.blend(intArrayOf(gray(90)), intArrayOf(gray(255)), 0f)[0]
        assertEquals(0.0, alpha(dark) * level(dark), 0.5)                    // factor 0: the hidden side is black
        // Surface and hidden arrays of different lengths are refused.
        assertThrows(IllegalArgumentException::class.java) { MirageTank.blend(IntArray(4), IntArray(3), 1f) }
    }

    @Test fun roundedCornerClampsTheRadiusAndOnlyClearsAlpha() {
        val px = IntArray(60) { 0xFF123456.toInt() }
        // A 10×6 image: radius 100 is clamped to 6 / 2 = 3.
        val out = RoundedCorner.apply(px, 10, 6, 100)                      // clamped to 3, half the short side
        assertEquals(0x00123456, out[0])
        assertEquals(0xFF123456.toInt(), out[2 * 10])                      // (0,2) lies on the arc of radius 3
        assertEquals(0xFF123456.toInt(), out[3])
        // Index 5 · 10 + 9 is the bottom-right pixel (9,5), outside the arc, so only its alpha is
        // cleared.
        assertEquals(0x00123456, out[5 * 10 + 9])
        assertArrayEquals(px, RoundedCorner.apply(px, 10, 6, 0))
        // 7 × 7 = 49 does not match the 60 pixels given.
        assertThrows(IllegalArgumentException::class.java) { RoundedCorner.apply(px, 7, 7, 2) }
    }

    @Test fun blurKeepsAlphaAndTheCallersPixels() {
        // The first two columns are translucent black (alpha 0x40) and the rest opaque white, so
        // the blur mixes colours across an alpha edge.
        val px = IntArray(25) { i -> if (i % 5 < 2) 0x40000000 else 0xFFFFFFFF.toInt() }
        val copy = px.copyOf()
        val out = ImageBlur.blur(px, 5, 5, 2)
        // blur must not write into the caller's array.
        assertArrayEquals(copy, px)
        assertArrayEquals(px.map { it ushr 24 }.toIntArray(), out.map { it ushr 24 }.toIntArray())
        // A negative radius returns the pixels unchanged.
        assertArrayEquals(px, ImageBlur.blur(px, 5, 5, -3))
        // 4 × 5 = 20 does not match the 25 pixels.
        assertThrows(IllegalArgumentException::class.java) { ImageBlur.blur(px, 4, 5, 1) }
    }

    @Test fun stitchCentresAcrossTheAxisAndIgnoresNegativeGaps() {
        val sizes = listOf(ImageStitch.Size(20, 10), ImageStitch.Size(10, 30))
        // A single image gives no layout.
        assertNull(ImageStitch.layout(sizes.take(1), ImageStitch.Direction.HORIZONTAL, 5))
        // The negative gap counts as 0: width 20 + 10 = 30, height max(10, 30) = 30, and the
        // 10-high image is centred at y = (30 − 10) / 2 = 10.
        val h = ImageStitch.layout(sizes, ImageStitch.Direction.HORIZONTAL, -4)!!
        assertEquals(ImageStitch.Size(30, 30), h.output)
        assertEquals(listOf(ImageStitch.Placement(0, 10, 20, 10), ImageStitch.Placement(20, 0, 10, 30)), h.placements)
        // Height 10 + 5 + 30 = 45; the 10-wide image is centred at x = (20 − 10) / 2 = 5 and
        // starts at y = 10 + 5 = 15.
        val v = ImageStitch.layout(sizes, ImageStitch.Direction.VERTICAL, 5)!!
        assertEquals(ImageStitch.Size(20, 45), v.output)
        assertEquals(listOf(ImageStitch.Placement(0, 0, 20, 10), ImageStitch.Placement(5, 15, 10, 30)), v.placements)
    }

    @Test fun gridPaintWrapsTheStripAndTrimsToTheInk() {
        val c = StripKind.CHAR
        // the space wraps to a new row and still takes its room there
        val lay = layoutStrip(listOf(c, c, StripKind.SPACE, c, StripKind.NEWLINE, c), 10f, 4f, 22f)
        // Two chars reach x = 20; a 4-wide space would end at 24 > 22, so it moves to row y = 10
        // and the next char sits at x = 4; the newline opens row y = 20; three rows of 10 give
        // height 30.
        assertEquals(listOf(0f to 0f, 10f to 0f, 4f to 10f, 0f to 20f), lay.placements.map { it.x to it.y })
        assertEquals(30f, lay.height)
        val white = -1
        // An 8×6 white image with a single non-white pixel at (3,2).
        val px = IntArray(8 * 6) { white }.also { it[2 * 8 + 3] = 0 }
        // Padding 1 around (3,2) yields left 2, top 1, right 3 + 1 + 1 = 5, bottom 2 + 1 + 1 = 4,
        // so right and bottom are exclusive.
        assertEquals(TrimRect(2, 1, 5, 4), trimBounds(px, 8, 6, white, 1))
        // Padding 20 reaches past every edge and is clamped to the whole 8×6 image.
        assertEquals(TrimRect(0, 0, 8, 6), trimBounds(px, 8, 6, white, 20))
        // An image without ink has nothing to trim to, so the result is null.
        assertNull(trimBounds(IntArray(48) { white }, 8, 6, white, 1))
    }

    @Test fun solidColorParsesShortLongAndAlphaHex() {
        // Three digits are expanded and made opaque; surrounding spaces and a missing '#' are
        // accepted; eight digits put alpha first.
        assertEquals(0xFFFF0000.toInt(), SolidColor.parseHex("#F00"))
        assertEquals(0xFF2196F3.toInt(), SolidColor.parseHex(" 2196f3 "))
        assertEquals(0x802196F3.toInt(), SolidColor.parseHex("#802196F3"))
        // Empty, 2-digit, 5-digit and non-hex inputs each give null.
        listOf("", "#12", "#GG0000", "#12345").forEach { assertNull(it, SolidColor.parseHex(it)) }
        // Width 5000 is clamped to 2048 and height 0 to 1, giving 2048 × 1 pixels.
        assertEquals(2048, SolidColor.makePixels(5000, 0, 7).size)                     // sides clamped to 1..2048
    }

    @Test fun drawBoardUndoRedoAndANewStrokeDropsRedo() {
        val a = DrawStroke(listOf(Pt(1f, 2f)), 0, 6f)
        val b = a.copy(points = listOf(Pt(3f, 4f), Pt(5f, 6f)))
        var h = DrawBoard.addStroke(DrawBoard.addStroke(History(), a), b)
        h = DrawBoard.undo(DrawBoard.undo(h))
        // After two undos nothing is drawn and the redo list holds a then b.
        assertEquals(History(emptyList(), listOf(a, b)), h)
        h = DrawBoard.redo(h)
        assertEquals(History(listOf(a), listOf(b)), h)
        // A new stroke after a redo empties the redo list.
        assertEquals(History(listOf(a, a)), DrawBoard.addStroke(h, a))
        // Undo on an empty history returns an equal empty history.
        assertEquals(History(), DrawBoard.undo(History()))
    }
}
