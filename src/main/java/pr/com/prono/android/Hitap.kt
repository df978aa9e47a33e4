package pr.com.prono.android

import java.text.Normalizer
import org.json.JSONObject

/**
 * Builds the tail pasted after a player name (gender title or plural suffix) from the
 * sound tables in [table].
 */
class Hitap(private val table: JSONObject) {

    private fun stored(lang: String): String? = table.optString(lang).ifEmpty { null }

    private fun vowel(c: Char) = stored("sound.vowel.$c") != null

    private fun hard(c: Char) = stored("sound.hard")?.contains(c) == true

    private fun latin(c: Char): Boolean {
        if (c in 'a'..'z' || c in 'A'..'Z') return true
        return c.isLetter() && (c in '\u00C0'..'\u024F' || c in '\u1E00'..'\u1EFF')
    }

    private fun folded(text: String) = text.map { stored("sound.capital.$it") ?: it.lowercase() }.joinToString("")

    /** Lowercases [c] and strips its accents unless it is a known vowel or hard sound. */
    private fun fold(c: Char): Char {
        val base = stored("sound.capital.$c")?.get(0) ?: c.lowercaseChar()
        if (vowel(base) || hard(base)) return base
        return Normalizer.normalize(base.toString(), Normalizer.Form.NFD).first()
    }

    private fun number(digits: String): String? {
        val last = digits.indexOfLast { it != '0' }
        if (last < 0) return stored("sound.number.0")
        val zeroes = digits.length - 1 - last
        if (zeroes == 0) return stored("sound.number.${digits[last]}")
        // X0 → "{X}0"; more zeroes → the largest stored "1" followed by zeroes
        if (zeroes == 1) return stored("sound.number.${digits[last]}${'0'}")
        for (n in zeroes downTo 2) {
            stored("sound.number.1" + "0".repeat(n))?.let { return it }
        }
        return null
    }

    /**
     * How the end of [name] is heard: the trailing number if it ends in digits, otherwise its
     * Latin letters folded; without a vowel, the sound of the last letter.
     */
    private fun heard(name: String): String? {
        val n = Normalizer.normalize(name, Normalizer.Form.NFC)
        val end = n.indexOfLast { it in '0'..'9' || latin(it) }
        if (end < 0) return stored("sound.unread")
        if (n[end] in '0'..'9') {
            var start = end
            while (start > 0 && n[start - 1] in '0'..'9') start -= 1
            return number(n.substring(start, end + 1))
        }
        val word = n.substring(0, end + 1).filter { latin(it) }.map { fold(it) }.joinToString("")
        if (word.any { vowel(it) }) return word
        val last = word.lastOrNull() ?: return null
        return stored("sound.letter.$last") ?: stored("sound.letter.other")
    }

    /**
     * The plural suffix adapted to the last vowel heard in [name]; "" if there is no suffix
     * table or no vowel.
     */
    private fun plural(name: String): String {
        val es = stored("suffix.PL") ?: return ""
        val heard = heard(name) ?: return ""
        val vowel = heard.indices.reversed().firstOrNull { vowel(heard[it]) }?.let { heard[it] } ?: return ""
        return es.map { stored("sound.vowel.$vowel.$it") ?: it.toString() }.joinToString("")
    }

    /**
     * The tail to paste after [name]: " " + the title for [gender] (0 or 1) unless the name
     * already ends in a listed ending after a hyphen or space, otherwise the plural suffix.
     */
    fun tail(name: String, gender: Int): String {
        val n = Normalizer.normalize(name, Normalizer.Form.NFC)
        val clean = folded(n).trimEnd { !it.isLetterOrDigit() }
        val seg = stored("tr.ends").orEmpty().split(*charArrayOf())
            .any { end ->
                val e = folded(end)
                e.isNotEmpty() && clean.endsWith(e) && clean.dropLast(e.length).lastOrNull()
                    ?.let { it == '-' || it == '‐' || it.isWhitespace() } == true
            }
        val title = when (gender) {
            0 -> stored("tr.title.MASC")
            1 -> stored("")
            else -> null
        }
        if (title != null && !seg) return " $title"
        return plural(name)
    }

}
