package pr.com.prono.android

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.NoSuchAlgorithmException

/*
 * Store of carried packets. One pack file per day holds the packet bytes,
 * and one index file per day holds their metadata. The indexes are written
 * whole each time one of that day's entries changes.
 */
internal class psnpn1117r2_Z_b__Carrying(root: File) {

    private val dir = File(root, "psnpn1117r2_packets").also { it.mkdirs() }
    private val sync = Any()

    /**
     * Keyed by the body's SHA-256 only, so two packets with the same body but a different tag or
     * day count as one entry.
     */
    private val held = HashMap<String, Held>()

    init {
        for (f in dir.listFiles { fl -> fl.name.endsWith(".index") } ?: emptyArray()) load(f)
    }

    private fun pack(day: String) = File(dir, "$day.pack")
    private fun index(day: String) = File(dir, "$day.index")

    // an unreadable index is skipped: its day then carries nothing.
    private fun load(f: File) {
        runCatching {
            for (rec in J.list(J.parse(f.readText()))) {
                val hash = J.str(J.get(rec, "hash")) ?: continue
                val tag = J.str(J.get(rec, "tag")) ?: continue
                val day = J.str(J.get(rec, "day")) ?: continue
                val offset = J.num(J.get(rec, "offset")) ?: -1L
                val length = (J.num(J.get(rec, "length")) ?: 0L).toInt()
                if (offset < 0 || length <= 0) continue // damaged record = not carried
                held.put(
                    hash,
                    Held(
                        hash, tag, day, offset, length,
                        J.truthy(J.get(rec, "own")),
                        J.list(J.get(rec, "receipts")).toMutableList(),
                        J.list(J.get(rec, "to")).mapNotNull { J.str(it) }.toMutableSet()
                    )
                )
            }
        }
    }

    // rewrites one day's index file whole, through a temporary file and a
    // rename; a day with no entries left loses its index and its pack.
    private fun saveIndex(day: String) {
        val list = held.values.filter { it.day == day }.map { h ->
            J.o(
                "hash", h.hash, "tag", h.tag, "day", h.day, "offset", h.offset,
                "length", h.length.toLong(), "own", h.own,
                "receipts", h.receipts, "to", h.to.toList()
            )
        }
        runCatching {
            if (list.isEmpty()) { index(day).delete(); pack(day).delete(); return@runCatching }
            val tmp = File(dir, "$day.index.new")
            tmp.writeText(J.stringify(list))
            // If the rename fails, the index is written in place, without the temporary-file
            // protection.
            if (!tmp.renameTo(index(day))) { index(day).writeText(J.stringify(list)); tmp.delete() }
        }
    }

    // adds a packet: the bytes are appended to the day's pack first, the index
    // written after. Returns the new entry, or null when the packet is invalid,
    // too old, could not be written, or was already held (then its new receipts,
    // recipients and own flag are merged into the existing entry).
    @Throws(NoSuchAlgorithmException::class)
    fun add(
        packet: ByteArray,
        receipts: List<Any?>?,
        own: Boolean,
        to: Collection<String>?,
        now: String
    ): Held? {
        val p = parse(packet) ?: return null
        // Days compare as strings, which orders them correctly only because both sides are exactly
        // 8 digits.
        if (p.day < firstDay(now)) return null
        synchronized(sync) {
            val late = held[p.hash]
            if (late == null) {
                val offset: Long
                try {
                    val f = pack(p.day)
                    // The new bytes start where the pack ended. With a 300-byte pack, a 160-byte
                    // packet gets offset 300 and the next one 460.
                    offset = if (f.exists()) f.length() else 0L // before the append
                    FileOutputStream(f, true).use { it.write(packet) }
                } catch (e: Exception) { return null }
                val added = Held(
                    p.hash, p.tag, p.day, offset, packet.size, own,
                    (receipts ?: emptyList()).take(64).toMutableList(), (to ?: emptyList()).toMutableSet()
                )
                held.put(added.hash, added)
                // The index is written only after the append succeeded, so it never records bytes
                // that were not written.
                saveIndex(added.day)
                return added
            }
            // already held: keep what is new, at most 64 receipts.
            var changed = false
            for (r in receipts ?: emptyList()) {
                val text = J.stringify(r)
                // Receipts count as equal when their JSON text is equal.
                if (late.receipts.none { J.stringify(it) == text } && late.receipts.size < 64) {
                    late.receipts.add(r)
                    changed = true
                }
            }
            for (tag in to ?: emptyList()) if (late.to.add(tag)) changed = true
            if (own && !late.own) {
                late.own = true
                changed = true
            }
            if (changed) saveIndex(late.day)
        }
        // An existing packet gives null even when something was merged into it.
        return null
    }

    // a packet's bytes, read at the recorded offset; null when it is not held
    // or cannot be read.
    fun read(hash: String): ByteArray? {
        // Only the lookup is locked; the read uses the offset and length fixed in the entry.
        val p = synchronized(sync) { held[hash] } ?: return null
        return runCatching {
            RandomAccessFile(pack(p.day), "r").use {
                ByteArray(p.length).also { buf -> it.seek(p.offset); it.readFully(buf) }
            }
        }.getOrNull()
    }

    /**
     * A copy, so callers cannot change the stored list.
     */
    fun receipts(hash: String): List<Any?> = synchronized(sync) { held[hash]?.receipts?.toList() ?: emptyList() }

    fun has(hash: String): Boolean = synchronized(sync) { held.containsKey(hash) }

    // forgets entries and rewrites the indexes of the days they belonged to;
    // the bytes stay in the pack until its day goes.
    fun drop(hashes: Collection<String>) {
        synchronized(sync) {
            val days = HashSet<String>()
            // Unknown or repeated hashes are ignored, and each affected day is rewritten once.
            for (h in hashes) held.remove(h)?.let { days.add(it.day) }
            for (d in days) saveIndex(d)
        }
    }

    fun all(): List<Held> = synchronized(sync) { held.values.toList() }

    fun byTags(tags: Collection<String>): List<Held> =
        synchronized(sync) { held.values.filter { it.tag in tags } }

    // total bytes carried for others (entries that are not our own).
    val carried: Long
        get() = synchronized(sync) { held.values.filter { !it.own }.sumOf { it.length.toLong() } }

    // drops every entry older than the first day worth carrying, then the oldest
    // entries carried for others until those fit in cap; own entries within the
    // days are kept. Index files of days with no entries left are cleaned up.
    fun keep(cap: Long, now: String) {
        val last = firstDay(now)
        synchronized(sync) {
            val old = held.values.filter { it.day < last }.map { it.hash }.toMutableList()
            // Oldest first: by day, then by append order within the day.
            val carried = held.values.filter { !it.own && it.day >= last }.sortedWith(compareBy({ it.day }, { it.offset }))
            var over = carried.sumOf { it.length.toLong() }
            for (h in carried) {
                // Example: with cap 1000 and 1500 carried, dropping 400 then 300 leaves 800 and
                // stops.
                if (over <= cap) break
                old.add(h.hash)
                over -= h.length
            }
            // drop takes the same lock again, which a JVM monitor allows.
            if (old.isNotEmpty()) drop(old)
            for (f in dir.listFiles { fl -> fl.name.endsWith(".index") } ?: emptyArray()) {
                val d = f.name.removeSuffix(".index")
                if (held.values.any { it.day == d }) continue
                // With no entries this deletes the index and its pack, including days whose index
                // could not be read at load.
                saveIndex(d)
            }
        }
    }

    class Parsed(val tag: String, val day: String, val hash: String)

    companion object {

        // largest accepted packet, in bytes
        const val Packet = psnpn1117r2_Table_K_1__packet

        // the first day worth carrying: seven days before now
        fun firstDay(now: String) = psued1103r1.psí1103r1_add(now, -7L, "DAYS").substring(0, 8)

        // parses one packet: 16 bytes tag, 8 ASCII digits of day, 4 bytes
        // big-endian body length, 32 bytes SHA-256 of the body, then the body.
        // null when the packet does not have this form or the hash does not match.
        @Throws(NoSuchAlgorithmException::class)
        fun parse(p: ByteArray?): Parsed? {
            // The fixed header is 60 bytes (16 tag, 8 day, 4 length, 32 hash), so an empty body
            // gives the smallest packet, 60 bytes.
            if (p == null || p.size < 24 + 32 + 4 || p.size > Packet) return null
            val length = ((p[24].toInt() and 0xff) shl 24) or ((p[25].toInt() and 0xff) shl 16) or
                ((p[26].toInt() and 0xff) shl 8) or (p[27].toInt() and 0xff)
            // A length with the top bit set reads as negative and is refused. The size must match
            // exactly: a body of 100 bytes needs a 160-byte packet.
            if (length < 0 || p.size != 24 + 32 + 4 + length) return null
            for (i in 16 until 24) if (p[i] < '0'.code.toByte() || p[i] > '9'.code.toByte()) return null
            val hash = Hex.sha256(p, 24 + 32 + 4, length)
            // The stored hash sits at bytes 28 to 59, straight after the length field.
            for (i in 0 until 32) if (p[24 + 4 + i] != hash[i]) return null
            return Parsed(
                Hex.b64(p.copyOfRange(0, 16)),
                p.copyOfRange(16, 24).toString(Charsets.US_ASCII),
                Hex.of(hash)
            )
        }
    }
}
