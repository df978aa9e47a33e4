/*
 * Renders a name in a target script and grammatical case using only data in a configuration JSON:
 * a "names" object of keyed strings and a "table" array whose entries group characters that stand
 * for one another. shown() checks that the needed parts are there and fixes the gender and case
 * keys. It then runs each space-separated word through Rules.spell when a script is set, and
 * through decline() or joined() when a case is set. Rules is built once per call and reads each
 * rule by composing a key and calling stored(), so a missing key means that rule does not apply.
 */
package pr.com.prono.android

import java.text.Normalizer
import org.json.JSONObject

// Respells and declines a person's name by the rules and letter table found in the
// given configuration. When nothing is on offer the name comes back as it was.
object Names {
    /**
     * Gender 0 and 1 map to fixed keys, and any other value takes forms.rules.gender, which may be
     * empty and then leaves an empty segment in the rule keys. Splitting is on single spaces, so
     * repeated spaces give empty words that pass through unchanged and keep the spacing.
     */
    fun shown(c: JSONObject, key: String, name: String, gender: Int): String {
        val file = c.optJSONObject("names") ?: return name
        val alphabet = c.optJSONArray("table") ?: return name
        val script = file.optString("names.script")
        val join = file.optString("names.join")
        if (script.isEmpty() && join.isEmpty()) return name
        val sex = when (gender) {
            0 -> "MASC"
            1 -> "FEM"
            else -> c.optJSONObject("forms")?.optString("rules.gender").orEmpty()
        }
        val grammarCase = c.optJSONObject("cases")?.optString(key).orEmpty()
        val table = List(alphabet.length()) { alphabet.getString(it) }
        val rules = Rules(file, table, script, sex)
        // NFC first, so a letter and its combining mark arrive as one char where a composed form
        // exists, which the per-char table lookups and latin() test.
        return Normalizer.normalize(name, Normalizer.Form.NFC).split(' ').joinToString(" ") { first ->
            val word = if (script.isNotEmpty()) rules.spell(first) else first
            when {
                grammarCase.isEmpty() -> word
                join.isEmpty() -> rules.decline(word, grammarCase)
                else -> rules.joined(word, grammarCase, join)
            }
        }
    }

    private class Rules(
        val data: JSONObject,
        val table: List<String>,
        val script: String,
        val gender: String,
    ) {
        /**
         * An empty value is treated the same as an absent key.
         */
        private fun stored(key: String): String? =
            data.optString(key).ifEmpty { null }

        /**
         * Lowercases char by char so the result keeps the input's length. decline() cuts the
         * original word at indices found in this copy, which String.lowercase() could shift for
         * chars whose lowercase form is longer.
         */
        private fun lower(text: String): String =
            String(CharArray(text.length) { text[it].lowercaseChar() })

        /**
         * ASCII letters plus letters from Latin-1 Supplement through Latin Extended-B and from
         * Latin Extended Additional. isLetter drops signs in that range, such as the
         * multiplication sign.
         */
        private fun latin(c: Char): Boolean =
            c in 'a'..'z' || c in 'A'..'Z' || (
                c.isLetter() && (c in 'À'..'ɏ' || c in 'Ḁ'..'ỿ')
            )

        /**
         * Copies the source's case pattern. For example, "SH" with text "shch" gives "SHCH", "Sh"
         * gives "Shch", and a lone "S" also gives "Shch" because the all-caps branch needs more
         * than one char.
         */
        private fun cased(source: String, text: String): String = when {
            source.length > 1 && source.all { it.isUpperCase() } -> text.uppercase()
            source.firstOrNull()?.isUpperCase() == true && text.isNotEmpty() ->
                text[0].uppercaseChar() + text.substring(1)
            else -> text
        }

        /**
         * The first table entry containing c is its group, so a char listed in two entries
         * resolves to the earlier one.
         */
        private fun cell(c: Char): String? =
            table.firstOrNull { it.indexOf(c) >= 0 }

        // A stored reading comes first, a letter the table carries stands for itself,
        // and anything else is read as its decomposed base letter.
        private fun letters(c: Char): String {
            val low = c.lowercaseChar()
            stored("names.letter.$low")?.let { return it }
            if (cell(low) != null) return low.toString()
            // NFD splits a char like 'é' into 'e' plus a combining accent. first() keeps the base
            // letter, whose own stored reading is still tried.
            val plain = Normalizer.normalize(low.toString(), Normalizer.Form.NFD).first()
            return stored("names.letter.$plain") ?: plain.toString()
        }

        /**
         * Each char becomes the first member of its table group that appears in script. A char
         * with no group, or no member in script, is kept, so the output is as long as the input.
         */
        private fun render(letters: String): String = String(CharArray(letters.length) {
            cell(letters[it])?.firstOrNull { s -> s in script } ?: letters[it]
        })

        // A stored ending for the rest of the word wins, then a closing form after
        // certain letters, then the longest stored letter group, then single letters.
        fun spell(word: String): String {
            val out = StringBuilder()
            var i = 0
            while (i < word.length) {
                val whole = word.substring(i)
                val low = lower(whole)
                // An end rule is keyed by the whole lowercased remainder and fires only on an
                // exact match. Its text is appended without render().
                val end = stored("names.end.$low")
                if (end != null) {
                    out.append(cased(whole, end))
                    break
                }
                // A close rule also needs the whole remainder to match, and the last char already
                // written must be in its after list. At position 0, out is empty, so it cannot
                // fire.
                val after = stored("names.close.$gender.$low.after")
                val before = out.lastOrNull()?.lowercaseChar()
                if (after != null && before != null && before in after) {
                    val mark = stored("names.close.$gender.$low.to").orEmpty()
                    var at = 0
                    // If the remainder is all capitals and the previous output char is a capital,
                    // the mark is fully uppercased. cased() alone would capitalize only the first
                    // char of a one-letter remainder.
                    while (at < whole.length && whole[at].isUpperCase()) at++
                    val ending = if (at < whole.length || !out.last().isUpperCase()) cased(whole, mark)
                    else mark.uppercase()
                    out.append(ending)
                    break
                }
                var pair: Pair<String, String>? = null
                // Tries four, then three, then two chars, so a stored four-letter group beats a
                // shorter one at the same position. The original-case slice drives cased().
                for (size in minOf(4, whole.length) downTo 2) {
                    val took = whole.substring(0, size)
                    val spoken = stored("names.pair.${lower(took)}")
                    if (spoken != null) {
                        pair = took to spoken
                        break
                    }
                }
                if (pair != null) {
                    out.append(cased(pair.first, render(pair.second)))
                    i += pair.first.length
                    continue
                }
                // With no group matched, one char is handled. A context rule wins, then Latin
                // letters and ‘ go through letters() and render(), and anything else is copied.
                val c = word[i]
                val special = whenever(word, i)
                when {
                    special != null -> out.append(cased(c.toString(), render(special)))
                    latin(c) || c == '‘' -> out.append(cased(c.toString(), render(letters(c))))
                    else -> out.append(c)
                }
                i++
            }
            return out.toString()
        }

        // A letter may have its own reading, depending on the letters around it.
        private fun whenever(word: String, at: Int): String? {
            // Context comes from the input word, not from what has been written. An unstored
            // neighbour list accepts anything, even the word edge, while a stored list needs a
            // neighbour whose lowercase is in it.
            val key = "names.when.${word[at].lowercaseChar()}"
            val to = stored("$key.to") ?: return null
            fun fits(place: Char?, field: String): Boolean {
                val among = stored("$key.$field") ?: return true
                return place != null && among.indexOf(place.lowercaseChar()) >= 0
            }
            return if (fits(word.getOrNull(at - 1), "prev") && fits(word.getOrNull(at + 1), "next")) to else null
        }

        // Adds the case ending after the join mark: a trailing number gets the ending of
        // its spoken form, a word the part that decline() changes past the shared prefix.
        fun joined(word: String, grammarCase: String, join: String): String {
            // Finds the last letter or ASCII digit, so trailing punctuation stays in place. For
            // "A320" the digits "320" are collected, and the result is "A320" plus join plus their
            // ending.
            val at = word.indexOfLast { it in '0'..'9' || it.isLetter() }
            if (at < 0) return word
            val digit = word[at]
            val added = (if (digit in '0'..'9') {
                var start = at
                while (start > 0 && word[start - 1] in '0'..'9') start--
                number(word.substring(start, at + 1), grammarCase)
            } else {
                // A word that ends in a letter is declined in place.
                if (at == word.length - 1) return decline(word, grammarCase)
                val cut = word.substring(0, at + 1)
                val bent = decline(cut, grammarCase)
                // Keeps only what decline() changed: if it turns "K" into "Ka", the shared prefix
                // is "K" and "a" is added. Leading join marks are stripped so the join is not
                // doubled, and an empty change leaves the word as it was.
                var change = bent.substring(cut.commonPrefixWith(bent).length)
                while (change.startsWith(join)) change = change.removePrefix(join)
                change.ifEmpty { null }
            }) ?: return word
            return word + join + added
        }

        private fun number(all: String, grammarCase: String): String? {
            // Leading zeros are dropped, and an all-zero input becomes "0" with its own key.
            val digits = all.trimStart('0').ifEmpty { "0" }
            val significant = digits.indexOfLast { it != '0' }
            if (significant < 0) return stored("names.number.0.$gender.$grammarCase")
            val zeros = digits.length - 1 - significant
            // Chosen by trailing zeros: "320" gives feature "20.<gender>", "300" gives
            // "300.<gender>". With no trailing zeros, a known two-digit tail is preferred over the
            // last digit.
            val feature = when {
                zeros == 0 -> {
                    val two = digits.takeLast(2).takeIf { it.length >= 2 && known(it) }
                    if (two != null) "$two.$gender" else {
                        val last = digits[significant]
                        // A final digit listed under names.compound for this case gives no ending
                        // when it ends a multi-digit number.
                        val compound = significant > 0 && (stored("names.compound.$grammarCase")?.indexOf(last) ?: -1) >= 0
                        if (compound) return null else "$last.$gender"
                    }
                }
                (zeros == 1 || zeros == 2) -> "${digits[significant]}${"0".repeat(zeros)}.$gender"
                else -> {
                    // Three or more trailing zeros pick the largest known power of ten. For
                    // "25000" with "1000" known, end is 2 and part is 25, so plural keys "=25",
                    // "25" and "5" are tried before "other".
                    val base = (zeros downTo 3).firstOrNull { known("1" + "0".repeat(it)) }
                        ?: return null
                    val end = digits.length - base
                    val part = digits.substring(maxOf(0, end - 3), end).toIntOrNull() ?: return null
                    val line = listOf("=$part", (part % 100).toString(), (part % 10).toString())
                        .firstNotNullOfOrNull { stored("names.plural.$it") } ?: stored("names.plural.other") ?: return null
                    "1" + "0".repeat(base) + ".$line"
                }
            }
            return stored("names.number.$feature.$grammarCase")
        }

        /**
         * A number counts as known when it has a word entry, even without case endings.
         */
        private fun known(value: String): Boolean = stored("names.number.$value.word") != null

        /**
         * Walks rule lines from 1 and returns the word unchanged at the first line with neither
         * end nor after. The first line that fits gender, ending and preceding char decides, and
         * if that line lacks this case the word is returned without trying later lines.
         */
        fun decline(word: String, grammarCase: String): String {
            val low = lower(word)
            var line = 1
            while (true) {
                val key = "names.decline.$line"
                val end = stored("$key.end").orEmpty()
                val before = stored("$key.after")
                if (end.isEmpty() && before == null) return word
                val only = stored("$key.only")
                if (only == null || only == gender) {
                    if (low.endsWith(end)) {
                        val cut = low.length - end.length
                        // The stem must not be empty. A line with end "a" and case value "y" turns
                        // "ANNA" into "ANN" plus "Y", uppercased because the last char is a
                        // capital.
                        if (cut != 0 && (before == null || before.indexOf(low[cut - 1]) >= 0)) {
                            var new = stored("$key.$grammarCase") ?: return word
                            val stem = word.substring(0, cut)
                            if (word.last().isUpperCase()) new = new.uppercase()
                            return stem + new
                        }
                    }
                }
                line++
            }
        }
    }
}
