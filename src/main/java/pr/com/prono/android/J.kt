/*
 * Converts JSON to and from plain Kotlin values: maps with String keys, lists or arrays, strings,
 * booleans, whole numbers and doubles. parse runs a strict recursive reader that keeps key order
 * in a LinkedHashMap and yields a Long for each integer literal that fits, and a Double otherwise.
 * stringify walks the value recursively into one StringBuilder, with no whitespace. Whole doubles
 * under 1e15 are written as integers, so 3.0 is written 3 and parses back as a Long. The small
 * accessors read such trees and give null or an empty list instead of failing on a cast.
 */
package pr.com.prono.android

/**
 * The JSON codec over plain Kotlin values: objects are insertion-ordered maps, arrays lists, integers
 * Long and other numbers Double. stringify writes the same bytes for the same value every time, since
 * signatures are made over them.
 */
object J {

    // An object from key-value pairs, in the order given.
    fun o(vararg pairs: Any?): LinkedHashMap<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        // A trailing odd item is ignored, e.g. o("a", 1, "b") gives {"a":1}. A key that is not a
        // String throws ClassCastException, and a repeated key keeps its first position with the
        // last value.
        for (i in 0 until pairs.size - 1 step 2) out[pairs[i] as String] = pairs[i + 1]
        return out
    }

    /**
     * Null for a value that is not an object and for an absent key alike.
     */
    fun get(value: Any?, key: String): Any? = (value as? Map<*, *>)?.get(key)

    fun str(value: Any?): String? = value as? String

    // A whole number, whatever type carries it; null for anything else.
    fun num(value: Any?): Long? = when (value) {
        is Long -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Double -> value.takeIf { it % 1.0 == 0.0 && it >= Long.MIN_VALUE && it <= Long.MAX_VALUE }?.toLong()
        is Float -> num(value.toDouble())
        else -> null
    }

    /**
     * Anything that is not a list reads as empty, so a loop over a missing field simply does
     * nothing.
     */
    fun list(value: Any?): List<Any?> = (value as? List<*>) ?: emptyList()

    /**
     * Null unless every key is a String, which is what makes the unchecked cast hold.
     */
    @Suppress("UNCHECKED_CAST")
    fun obj(value: Any?): Map<String, Any?>? =
        (value as? Map<*, *>)?.takeIf { m -> m.keys.all { it is String } } as Map<String, Any?>?

    // JavaScript's truthiness for JSON values.
    fun truthy(value: Any?): Boolean = when (value) {
        // Matches JavaScript: null, false, 0, 0.0, NaN and "" are false; every map or list, even
        // an empty one, is true.
        null -> false
        is Boolean -> value
        is Number -> value.toDouble().let { it != 0.0 && !it.isNaN() }
        is String -> value.isNotEmpty()
        else -> true
    }

    /**
     * Throws IllegalArgumentException on any malformed input.
     */
    fun parse(text: String): Any? = Reader(text).whole()

    /**
     * Bytes that are not valid UTF-8 decode to replacement characters and do not throw.
     */
    fun parseBytes(bytes: ByteArray): Any? = parse(String(bytes, Charsets.UTF_8))

    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean -> out.append(value)
            is Long, is Int, is Short, is Byte -> out.append(value)
            is Double, is Float -> {
                val d = (value as Number).toDouble()
                // NaN and the infinities throw, since JSON has no text for them.
                require(!d.isNaN() && !d.isInfinite()) { "not a JSON number" }
                // For example, 2.0 is written 2, 1e15 as 1.0E15 and 0.5 as 0.5. Kotlin's exponent
                // form is accepted by this file's reader.
                if (d % 1.0 == 0.0 && Math.abs(d) < 1e15) out.append(d.toLong()) else out.append(d)
            }
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((k, v) in value) {
                    if (!first) out.append(',')
                    first = false
                    // A map with a key that is not a String throws ClassCastException here,
                    // partway through the output.
                    quote(out, k as String)
                    out.append(':')
                    write(out, v)
                }
                out.append('}')
            }
            is Iterable<*> -> array(out, value)
            is Array<*> -> array(out, value.asIterable())
            else -> throw IllegalArgumentException("not a JSON value: ${value::class.java.name}")
        }
    }

    private fun array(out: StringBuilder, items: Iterable<*>) {
        out.append('[')
        var first = true
        for (v in items) {
            if (!first) out.append(',')
            first = false
            write(out, v)
        }
        out.append(']')
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
        }
        out.append('"')
    }

    // A strict reader: one value, surrounded by whitespace only.
    private class Reader(private val s: String) {
        /**
         * Index of the next unread character; every step advances it past what it consumed.
         */
        private var i = 0

        fun whole(): Any? {
            val v = value()
            space()
            // Anything but whitespace after the value fails, e.g. "1 2" or "{} x".
            if (i != s.length) fail()
            return v
        }

        private fun fail(): Nothing = throw IllegalArgumentException("bad JSON at $i")

        private fun space() { while (i < s.length && s[i] in " \t\r\n") i++ }

        private fun value(): Any? {
            space()
            if (i >= s.length) fail()
            // The first character picks the kind of value; anything unrecognised is tried as a
            // number, which fails if it does not match.
            return when (s[i]) {
                '{' -> {
                    i++
                    val out = LinkedHashMap<String, Any?>()
                    space()
                    if (s.getOrNull(i) == '}') { i++; return out }
                    do {
                        space()
                        if (s.getOrNull(i) != '"') fail()
                        val k = string()
                        space()
                        // The post-increment consumes the character whether or not it matches;
                        // fail throws before the index is used again.
                        if (s.getOrNull(i++) != ':') fail()
                        // When a key repeats, the later value wins but the key stays in its first
                        // position.
                        out[k] = value()
                        space()
                        val next = s.getOrNull(i++)
                        // A trailing comma fails, because after ',' the loop demands a '"' for the
                        // next key.
                        if (next != ',' && next != '}') fail()
                    } while (next == ',')
                    out
                }
                '[' -> {
                    i++
                    val out = ArrayList<Any?>()
                    space()
                    if (s.getOrNull(i) == ']') { i++; return out }
                    do {
                        out.add(value())
                        space()
                        val next = s.getOrNull(i++)
                        // A trailing comma fails here too: after ',' value() meets ']', which
                        // number() rejects.
                        if (next != ',' && next != ']') fail()
                    } while (next == ',')
                    out
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun word(w: String, v: Any?): Any? {
            // "tru" or "nul" fails at once; "trueX" passes here and fails later, at the separator
            // check or in whole.
            if (!s.startsWith(w, i)) fail()
            i += w.length
            return v
        }

        private fun number(): Any {
            // The match is anchored at i, so "+1" and ".5" fail. "01" matches only "0", and the
            // "1" after it then fails as trailing text.
            val m = NUMBER.matchAt(s, i) ?: fail()
            i = m.range.last + 1
            val t = m.value
            // Integers beyond Long's range fall through to Double, e.g. 9223372036854775808
            // becomes 9.223372036854776E18, and "-0" becomes the Long 0.
            if (t.none { it == '.' || it == 'e' || it == 'E' }) t.toLongOrNull()?.let { return it }
            return t.toDouble()
        }

        private fun string(): String {
            i++
            val out = StringBuilder()
            while (true) {
                if (i >= s.length) fail()
                val c = s[i++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        if (i >= s.length) fail()
                        when (s[i++]) {
                            '"' -> out.append('"'); '\\' -> out.append('\\'); '/' -> out.append('/')
                            'b' -> out.append('\b'); 'f' -> out.append('\u000C'); 'n' -> out.append('\n')
                            'r' -> out.append('\r'); 't' -> out.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) fail()
                                // Four hex digits give one UTF-16 unit; a surrogate pair arrives
                                // as two escapes, which join in the builder.
                                out.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail())
                                i += 4
                            }
                            else -> fail()
                        }
                    }
                    // Raw control characters inside a string fail; they must come escaped.
                    c < ' ' -> fail()
                    else -> out.append(c)
                }
            }
        }
    }

    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
