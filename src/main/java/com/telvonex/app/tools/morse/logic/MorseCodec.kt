/*
 * Turns text into international Morse code and back. Letters are separated by one space and words
 * by " / "; decoding reads the same layout. Outcomes come back as a Result, like the other text
 * codecs: Empty for blank input, Failed naming the first character or code it cannot map.
 */
package com.telvonex.app.tools.morse.logic

object MorseCodec {

    sealed interface Result {
        data class Success(val text: String) : Result
        data class Failed(val message: String) : Result
        data object Empty : Result
    }

    /** 国际摩斯电码表：字母、数字与常用标点。 */
    private val TABLE = mapOf(
        'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.", 'G' to "--.",
        'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..", 'M' to "--", 'N' to "-.",
        'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.", 'S' to "...", 'T' to "-", 'U' to "..-",
        'V' to "...-", 'W' to ".--", 'X' to "-..-", 'Y' to "-.--", 'Z' to "--..",
        '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-",
        '5' to ".....", '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.",
        '.' to ".-.-.-", ',' to "--..--", '?' to "..--..", '\'' to ".----.", '!' to "-.-.--", '/' to "-..-.",
        '(' to "-.--.", ')' to "-.--.-", '&' to ".-...", ':' to "---...", ';' to "-.-.-.", '=' to "-...-",
        '+' to ".-.-.", '-' to "-....-", '_' to "..--.-", '"' to ".-..-.", '$' to "...-..-", '@' to ".--.-.",
    )
    private val REVERSE = TABLE.entries.associate { (ch, code) -> code to ch }

    /** 文字 → 电码（不分大小写）。 */
    fun encode(text: String): Result {
        if (text.isBlank()) return Result.Empty
        val words = text.trim().uppercase().split(Regex("\\s+")).map { word ->
            word.map { ch -> TABLE[ch] ?: return Result.Failed("不支持的字符：$ch") }.joinToString(" ")
        }
        return Result.Success(words.joinToString(" / "))
    }

    /** 电码 → 文字（大写）。 */
    fun decode(code: String): Result {
        if (code.isBlank()) return Result.Empty
        val words = code.split('/').map { it.trim() }.filter { it.isNotEmpty() }.map { word ->
            word.split(Regex("\\s+")).map { c -> REVERSE[c] ?: return Result.Failed("无法识别的电码：$c") }.joinToString("")
        }
        return Result.Success(words.joinToString(" "))
    }
}
