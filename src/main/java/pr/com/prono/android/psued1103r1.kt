package pr.com.prono.android

import java.time.Instant
import java.time.ZoneOffset

/** Calendar stamps of the form
 *    yyyyMMdd[A|P]hhmmsss
 *  where hours run 00..11 in each half day and minutes and seconds count from 1.
 *  The last minute of the day, 11:57 P, carries all remaining seconds. */
object psued1103r1 {

    /**
     * The extra second falls on day 1 of the keyed month in each listed year.
     */
    private val psí1103r1_Table_B_4__Days_Carrying_an_Official_Leap_Second: Map<Int, IntArray> = mapOf(
        1 to intArrayOf(1973, 1974, 1975, 1976, 1977, 1978, 1979, 1980, 1988, 1990,
            1991, 1996, 1999, 2006, 2009, 2017),
        7 to intArrayOf(1972, 1981, 1982, 1983, 1985, 1992, 1993, 1994, 1997, 2012, 2015))

    // Gregorian leap year.
    fun psí1103r1_B_a__leap_year(y: Long): Boolean =
        (y % 4 == 0L && y % 100 != 0L) || (y % 400 == 0L)

    private fun daysInMonth(y: Long, m: Long): Long = when (m) {
        2L -> if (psí1103r1_B_a__leap_year(y)) 29L else 28L
        4L, 6L, 9L, 11L -> 30L
        else -> 31L
    }

    /**
     * January and February count as months 13 and 14 of the year before, so the leap day ends the
     * shifted year. 2000-01-01 gives 2451545.
     */
    fun psí1103r1_B_a__Julian_Day_Number(y: Long, m: Long, d: Long): Long {
        val a = (14 - m) / 12
        val yy = y + 4800 - a
        val mm = m + 12 * a - 3
        return d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045
    }

    /**
     * Inverse of the day number: 2451545 gives (2000, 1, 1).
     */
    private fun dateFromJdn(j: Long): Triple<Long, Long, Long> {
        var a = j + 32044
        val b = (4 * a + 3) / 146097
        a -= 146097 * b / 4
        val c = (4 * a + 3) / 1461
        a -= 1461 * c / 4
        val m = (5 * a + 2) / 153
        val d = a - (153 * m + 2) / 5 + 1
        val month = m + 3 - 12 * (m / 10)
        val year = 100 * b + c - 4800 + m / 10
        return Triple(year, month, d)
    }

    // Stellar seconds counted up to day j.
    private fun stellarCount(j: Long): Long = j * 98903691 / 1000000000

    /**
     * Day j has a stellar second when the count rises, about once every 10.1 days. j * 98903691
     * stays within Long for every day up to 9999.
     */
    fun psí1103r1_B_u_i__Stellar_Second(j: Long): Boolean =
        stellarCount(j) > stellarCount(j - 1)

    fun psí1103r1_B_u_ii__Official_Leap_Second(y: Long, m: Long, d: Long): Boolean =
        d == 1L && (psí1103r1_Table_B_4__Days_Carrying_an_Official_Leap_Second[m.toInt()] ?: intArrayOf())
            .contains(y.toInt())

    // Seconds in the last minute of day j.
    fun psí1103r1_B_u__Last_Minute(j: Long): Long {
        val (y, m, d) = dateFromJdn(j)
        // 240 covers what would be minutes 57 to 60 of 11 P; a stellar and an official second can
        // each add one, giving 240..242.
        return 240L +
            (if (psí1103r1_B_u_i__Stellar_Second(j)) 1 else 0) +
            (if (psí1103r1_B_u_ii__Official_Leap_Second(y, m, d)) 1 else 0)
    }

    // Seconds in day j.
    fun psí1103r1_B_ú__The_Day(j: Long): Long = 86160 + psí1103r1_B_u__Last_Minute(j)

    /**
     * Fixed width with A before P, so key-form stamps sort as text in time order.
     */
    private val key = Regex("^(\\d{4})(\\d{2})(\\d{2})([AP])(\\d{2})(\\d{2})(\\d{3})$")
    private val original = Regex("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2,3})([AP])M$")

    /** Map a stamp, in the key form or the original form, to (day number, second
     *  of the day), or null when it is not a valid stamp. */
    private fun fields(stamp: String?): Pair<Long, Long>? {
        if (stamp == null) return null
        val yr: Long; val mo: Long; val dy: Long; val noon: String
        val hr: Long; val mi: Long; val ss: Long
        val a = key.matchEntire(stamp)
        if (a != null) {
            yr = a.groupValues[1].toLong(); mo = a.groupValues[2].toLong()
            dy = a.groupValues[3].toLong(); noon = a.groupValues[4]
            hr = a.groupValues[5].toLong(); mi = a.groupValues[6].toLong()
            ss = a.groupValues[7].toLong()
        } else {
            val b = original.matchEntire(stamp) ?: return null
            yr = b.groupValues[1].toLong(); mo = b.groupValues[2].toLong()
            dy = b.groupValues[3].toLong(); hr = b.groupValues[4].toLong()
            mi = b.groupValues[5].toLong(); noon = b.groupValues[7]
            val ssRaw = b.groupValues[6].toLong()
            ss = ssRaw
            // A three-digit second under 100, such as 059, is refused so each second has one
            // spelling.
            if (b.groupValues[6].length == 3 && ssRaw < 100) return null
        }
        if (yr < 1753 || yr > 9999 || mo < 1 || mo > 12 || dy < 1 || dy > daysInMonth(yr, mo))
            return null
        // Minutes run 1..60 and seconds start at 1; hr cannot be negative because only digits
        // match.
        if (hr > 11 || mi < 1 || mi > 60 || ss < 1) return null
        val j = psí1103r1_B_a__Julian_Day_Number(yr, mo, dy)
        // At 11 P only minute 57 is allowed, holding seconds 1..Last_Minute(j). P 11:56:060 is c
        // 86160 and P 11:57:001 is 86161.
        val c = if (noon == "P" && hr == 11L && mi >= 57L) {
            if (mi != 57L || ss > psí1103r1_B_u__Last_Minute(j)) return null
            86160L + ss            // the last minute
        } else {
            if (ss > 60) return null
            (if (noon == "P") 43200L else 0L) + hr * 3600 + (mi - 1) * 60 + ss
        }
        return j to c
    }

    private fun two(n: Long): String = n.toString().padStart(2, '0')

    // The standard digit form of (j, c).
    private fun stamp(j: Long, c: Long): String {
        val (y, m, d) = dateFromJdn(j)
        if (y < 1753 || y > 9999 || c < 1 || c > psí1103r1_B_ú__The_Day(j))
            throw IllegalArgumentException("$j:$c")
        val noon = if (c <= 43200) "A" else "P"
        val rel = if (noon == "A") c - 1 else c - 43201
        val sec: Long; val hr: Long; val mi: Long
        if (noon == "P" && rel >= 42960) {   // the last minute, 11:57 P
            sec = rel - 42959; hr = 11; mi = 57
        } else {
            hr = rel / 3600; mi = rel % 3600 / 60 + 1; sec = rel % 60 + 1
        }
        return "${y.toString().padStart(4, '0')}${two(m)}${two(d)}$noon" +
            "${two(hr)}${two(mi)}${sec.toString().padStart(3, '0')}"
    }

    // Normalise c into 1..The Day(j).
    private fun normalise(jIn: Long, cIn: Long): Pair<Long, Long> {
        var j = jIn; var c = cIn
        // Days differ in length, so carrying goes one day at a time and costs one step per day
        // crossed. A DAYS step onto a shorter day can leave c past its end; this rolls it into the
        // next day.
        while (c > psí1103r1_B_ú__The_Day(j)) { c -= psí1103r1_B_ú__The_Day(j); j += 1 }
        while (c < 1) { j -= 1; c += psí1103r1_B_ú__The_Day(j) }
        return j to c
    }

    /** Is this not a valid stamp? */
    fun psí1103r1_Ú_u__Stamps_Not_Accepted(stamp: String?): Boolean = fields(stamp) == null

    /** The standard form of a stamp, which sorts in time order. */
    fun psí1103r1_Ú_b__Sort_Key(stamp: String): String {
        val f = fields(stamp) ?: throw IllegalArgumentException(stamp)
        return stamp(f.first, f.second)
    }

    /** The current stamp at UTC+9. */
    fun psí1103r1_now(): String {
        val z = Instant.now().atOffset(ZoneOffset.ofHours(9))
        val j = psí1103r1_B_a__Julian_Day_Number(
            z.year.toLong(), z.monthValue.toLong(), z.dayOfMonth.toLong())
        // The seconds field stops at 59, so now never reaches the extra seconds past c 86400.
        val c = z.hour * 3600L + z.minute * 60L + z.second + 1   // 00:00:04.xxx -> 5
        return stamp(j, c)
    }

    /** Add a whole number of the given unit to a stamp. */
    fun psí1103r1_add(stamp: String, n: Long, unit: String): String {
        val f = fields(stamp) ?: throw IllegalArgumentException(stamp)
        var (j, c) = f
        when (unit) {
            "SEC" -> c += n
            "MIN" -> c += n * 60
            "HRS" -> c += n * 3600
            "DAYS" -> j += n
            else -> throw IllegalArgumentException(unit)
        }
        val r = normalise(j, c)
        return stamp(r.first, r.second)
    }

    private fun leapDaysBefore(j: Long): Long {
        var n = 0L
        for ((m, years) in psí1103r1_Table_B_4__Days_Carrying_an_Official_Leap_Second) {
            for (y in years) if (psí1103r1_B_a__Julian_Day_Number(y.toLong(), m.toLong(), 1L) < j) n++
        }
        return n
    }

    /**
     * The day base and the stellar offset cancel in differences, so only differences of this value
     * mean anything.
     */
    private fun secondsBefore(j: Long): Long =
        86400 * j + stellarCount(j - 1) + leapDaysBefore(j)

    /** Seconds from [from] to [to]: positive when [to] comes later, negative when
     *  it comes first; null when either stamp is not valid. */
    fun psí1103r1_diff(from: String?, to: String?): Long? {
        val a = fields(from) ?: return null
        val b = fields(to) ?: return null
        // A 00:01:001 to A 00:01:002 on the same day gives 1.
        return secondsBefore(b.first) - secondsBefore(a.first) + b.second - a.second
    }
}
