package com.telvonex.app.tools.specialtext.logic

/**
 * Decorates text per Style, mostly by threading a separator string around every character with
 * insertBetween. Some styles also strip spaces, add a prefix or wrap the whole result. Style
 * labels are text shown to the user.
 */
object FancyText {
    enum class Style(val label: String) {
        FORBIDDEN(""),
        BOXED("方框符：\u20e2测\u20e2试"),
        PREFIX("前缀花样：a'\u309e测试"),
        CIRCLED(""),
        DIAMOND(""),
        UNDERLINE(""),
        STRIKETHROUGH(""),
        GRASS(""),
        CHRYSANTHEMUM(""),
        VINE(""),
        ANCIENT("")
    }

    /**
     * The insert goes before the first char and after every char, so "ab" with "*" gives "*a*b*".
     * Iteration is by UTF-16 Char, so a surrogate pair gets the insert between its halves.
     */
    fun insertBetween(input: String, insert: String): String {
        if (input.isEmpty()) return input
        return buildString {
            append(insert)
            for (ch in input) { append(ch); append(insert) }
        }
    }

    /**
     * Empty input yields "" for every style.
     */
    fun format(input: String, style: Style): String = if (input.isEmpty()) "" else when (style) {
        Style.FORBIDDEN      -> insertBetween(input, "")
        Style.BOXED          -> insertBetween(input, "")
        Style.PREFIX         -> "" + input
        Style.CIRCLED        -> insertBetween(input, "")
        Style.DIAMOND        -> insertBetween(input, "")
        Style.UNDERLINE      -> insertBetween(input, "")
        // The separator is made only of combining U+0336 marks, so they stack onto the preceding
        // character.
        Style.STRIKETHROUGH  -> insertBetween(input, "\u0336\u0336\u0336\u0336\u0336\u0336\u0336\u0336")
        // Every space is removed from the whole result, including the input's own spaces.
        Style.GRASS          -> insertBetween(input, "").replace(" ", "")
        Style.CHRYSANTHEMUM  -> insertBetween(input, "\u0489\u0489\u0489\u0489")
        Style.VINE           -> insertBetween(input, "").replace(" ", "") + ""
        Style.ANCIENT        -> "" + input + ""
    }
}
