package pr.com.prono.android

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.zip.CRC32

const val psnpf1031r5_Ù_ù__Metadata = "psnpf" + "1" + "0" + "3" + "1" + "r" + "5" + "_Ù." + "ù" + "-" + "-" + "M" + "e" + "t" + "a" + "d" + "a" + "t" + "a"

val psnpf1031r5_Table_B_1__Magic = ("V" + "3" + "1" + "N" + "S" + "P" + "A" + "C" + "K" + "F" + "O" + "R" + "M" + "A" + "T").toByteArray(Charsets.US_ASCII)

val psnpf1031r5_Table_B_2__π = byteArrayOf(36, 63, 106, -120, -123, -93, 8, -45, 19, 25, -118, 46)

val psnpf1031r5_Table_B_2__φ = byteArrayOf(-98, 55, 121, -71, 127, 74, 124, 21, -13, -100, -64, 96)

/**
 * Little-endian with no trailing zero bytes. For example, 300 (0x012C) becomes [0x2C, 0x01], and 0
 * becomes the single byte [0].
 */
fun psnpf1031r5_B_a_iii__number(value: Long): ByteArray {
    if (value == 0L) return byteArrayOf(0)
    val output = ByteArrayOutputStream()
    var number = value
    while (number > 0) {
        output.write((number and 0xffL).toInt())
        number = number ushr 8
    }
    return output.toByteArray()
}

/**
 * Splits a key into folder, base and extension:
 * "app/en/Home.svelte" -> ("app/en/", "Home", ".svelte").
 */
fun psnpf1031r5_B_a_iii__Fields(key: String): Triple<String, String, String> {
    // Only the last '/' and the last '.' after it count: "a.b/c" gives ("a.b/", "c", ""), and
    // "x/.env" gives ("x/", "", ".env").
    val fence = key.lastIndexOf('/')
    val directory = if (fence >= 0) key.substring(0, fence + 1) else ""
    val fileName = key.substring(directory.length)
    val dot = fileName.lastIndexOf('.')
    val extension = if (dot >= 0) fileName.substring(dot) else ""
    val base = fileName.substring(0, fileName.length - extension.length)
    return Triple(directory, base, extension)
}

/**
 * Bytes before the data. The manifest section holds rows "0x00 mark key 0x01 mark offset",
 * and the metadata section holds rows "0x00 mark key 0x01 mark size 0x01 mark folder
 * 0x01 mark base 0x01 mark extension".
 */
private fun header(entries: List<WriteEntry>, metaLength: Long): ByteArray {
    // Offsets are absolute from the file start, because the data follows the header directly.
    var offset = metaLength

    val output = ByteArrayOutputStream()
    output.write(psnpf1031r5_Table_B_1__Magic)
    output.write(psnpf1031r5_Table_B_2__π)

    for (entry in entries) {
        output.write(0)
        output.write(psnpf1031r5_Table_B_2__φ)
        output.write(entry.key.toByteArray(Charsets.UTF_8))
        output.write(1)
        output.write(psnpf1031r5_Table_B_2__φ)
        // The offset is written before this entry's size is added, so each entry points at its own
        // start.
        output.write(psnpf1031r5_B_a_iii__number(offset))
        offset += entry.size
    }

    output.write(psnpf1031r5_Table_B_2__π)

    for (entry in entries) {
        val (folder, base, extension) = psnpf1031r5_B_a_iii__Fields(entry.key)
        output.write(0)
        output.write(psnpf1031r5_Table_B_2__φ)
        output.write(entry.key.toByteArray(Charsets.UTF_8))
        output.write(1)
        output.write(psnpf1031r5_Table_B_2__φ)
        output.write(psnpf1031r5_B_a_iii__number(entry.size))
        output.write(1)
        output.write(psnpf1031r5_Table_B_2__φ)
        output.write(folder.toByteArray(Charsets.UTF_8))
        output.write(1)
        output.write(psnpf1031r5_Table_B_2__φ)
        output.write(base.toByteArray(Charsets.UTF_8))
        output.write(1)
        output.write(psnpf1031r5_Table_B_2__φ)
        output.write(extension.toByteArray(Charsets.UTF_8))
    }

    output.write(psnpf1031r5_Table_B_2__π)
    return output.toByteArray()
}

/**
 * The header length depends on the byte widths of the offsets, and those offsets depend on the
 * header length. Header size never shrinks as metaLength grows, and each number takes at most 8
 * bytes, so this loop settles.
 */
fun psnpf1031r5_B_a_vi__Header_Length(entries: List<WriteEntry>): ByteArray {
    var length = 0L
    while (true) {
        val bytes = header(entries, length)
        if (bytes.size.toLong() == length) return bytes
        length = bytes.size.toLong()
    }
}

/**
 * Writes the archive to [file]: the header, each entry's data, a closing section
 * mark and then the CRC32 of all those bytes. The archive is written to
 * `<file>.tmp` first and only renamed over [file] once complete.
 */
fun psnpf1031r5_B_a_i__Layout(file: File, entries: List<WriteEntry>) {
    file.parentFile?.mkdirs()
    val staging = File(file.parentFile, file.name + ".tmp")
    val checksum = CRC32()
    // Every byte goes through the emitter so that the CRC sees exactly what is written to the
    // file.
    BufferedOutputStream(FileOutputStream(staging)).use { raw ->
        val emitter = object : OutputStream() {
            override fun write(b: Int) { checksum.update(b); raw.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) { checksum.update(b, off, len); raw.write(b, off, len) }
        }
        emitter.write(psnpf1031r5_B_a_vi__Header_Length(entries))
        for (entry in entries) entry.write(emitter)
        emitter.write(psnpf1031r5_Table_B_2__π)
        // The checksum covers every byte written so far; stored little-endian, 32-bit.
        val value = checksum.value
        // This goes to raw rather than the emitter, so the checksum does not cover itself.
        raw.write(
            byteArrayOf(
                ((value) and 0xffL).toByte(),
                ((value ushr 8) and 0xffL).toByte(),
                ((value ushr 16) and 0xffL).toByte(),
                ((value ushr 24) and 0xffL).toByte()
            )
        )
    }
    // If the rename fails while [file] exists, delete it and try once more.
    if (!staging.renameTo(file)) { file.delete(); staging.renameTo(file) }
}


private fun matchAt(buf: ByteArray, len: Int, pos: Int, mark: ByteArray, tag: Int): Boolean {
    var p = pos
    // A negative tag means the mark has no leading tag byte.
    val need = mark.size + if (tag >= 0) 1 else 0
    if (p + need > len) return false
    if (tag >= 0) {
        if (buf[p] != tag.toByte()) return false
        p += 1
    }
    for (i in mark.indices) if (buf[p + i] != mark[i]) return false
    return true
}

/** The list once fully parsed; throws ShortDataException if bytes are missing; null if invalid. */
private fun parse(buf: ByteArray, len: Int): List<StoredItem>? {
    // Too few bytes to judge, so this throws short and the caller retries with a larger prefix.
    if (len < psnpf1031r5_Table_B_1__Magic.size + psnpf1031r5_Table_B_2__π.size) throw ShortDataException()
    // A wrong magic is final and returns null without any retry.
    for (i in psnpf1031r5_Table_B_1__Magic.indices) if (buf[i] != psnpf1031r5_Table_B_1__Magic[i]) return null

    fun isMark(pos: Int): Boolean =
        matchAt(buf, len, pos, psnpf1031r5_Table_B_2__φ, 0) ||
            matchAt(buf, len, pos, psnpf1031r5_Table_B_2__φ, 1) ||
            matchAt(buf, len, pos, psnpf1031r5_Table_B_2__π, -1)

    // A field ends at the next mark, so a key whose bytes contain a mark is cut there. If no mark
    // fits in the buffer, this throws short.
    fun findEnd(from: Int): Int {
        var p = from
        while (p + psnpf1031r5_Table_B_2__π.size + 1 <= len) {
            if (isMark(p)) return p
            p++
        }
        throw ShortDataException()
    }

    fun parseText(start: Int, end: Int): String {
        return String(buf, start, end - start, Charsets.UTF_8)
    }

    // little-endian number stored in buf[start, end)
    fun parseNumber(start: Int, end: Int): Long {
        var value = 0L
        // Reads from the last byte down, so [0x2C, 0x01] gives 300.
        for (ix in end - 1 downTo start) value = (value shl 8) or (buf[ix].toLong() and 0xffL)
        return value
    }

    var pos = psnpf1031r5_Table_B_1__Magic.size
    if (!matchAt(buf, len, pos, psnpf1031r5_Table_B_2__π, -1)) return null
    pos += psnpf1031r5_Table_B_2__π.size

    // manifest: key -> offset; a repeated key keeps the last offset
    val first = LinkedHashMap<String, Long>()
    while (pos + psnpf1031r5_Table_B_2__π.size <= len) {
        if (matchAt(buf, len, pos, psnpf1031r5_Table_B_2__π, -1)) break
        if (!matchAt(buf, len, pos, psnpf1031r5_Table_B_2__φ, 0)) return null
        pos += 1 + psnpf1031r5_Table_B_2__φ.size
        val end = findEnd(pos)
        val key = parseText(pos, end)
        pos = end
        if (!matchAt(buf, len, pos, psnpf1031r5_Table_B_2__φ, 1)) return null
        pos += 1 + psnpf1031r5_Table_B_2__φ.size
        val sizeEnd = findEnd(pos)
        first[key] = parseNumber(pos, sizeEnd)
        pos = sizeEnd
    }
    // Running out of bytes before the closing mark means the header is incomplete, not invalid.
    if (pos + psnpf1031r5_Table_B_2__π.size > len || !matchAt(buf, len, pos, psnpf1031r5_Table_B_2__π, -1)) throw ShortDataException()
    pos += psnpf1031r5_Table_B_2__π.size

    // metadata: key -> size; the folder, base and extension fields are skipped
    val second = HashMap<String, Long>()
    while (pos + psnpf1031r5_Table_B_2__π.size <= len) {
        if (matchAt(buf, len, pos, psnpf1031r5_Table_B_2__π, -1)) break
        if (!matchAt(buf, len, pos, psnpf1031r5_Table_B_2__φ, 0)) return null
        pos += 1 + psnpf1031r5_Table_B_2__φ.size
        val end = findEnd(pos)
        val key = parseText(pos, end)
        pos = end
        // The four fields are size, folder, base and extension.
        for (field in 0 until 4) {
            if (!matchAt(buf, len, pos, psnpf1031r5_Table_B_2__φ, 1)) return null
            pos += 1 + psnpf1031r5_Table_B_2__φ.size
            val fieldEnd = findEnd(pos)
            if (field == 0) second[key] = parseNumber(pos, fieldEnd)
            pos = fieldEnd
        }
    }
    // The loop ended for lack of bytes rather than at the closing mark.
    if (pos + psnpf1031r5_Table_B_2__π.size > len) throw ShortDataException()

    // Keeps manifest order and drops keys that have no size in the metadata.
    return first.entries.mapNotNull { (key, offset) ->
        second[key]?.let { size -> StoredItem(key, offset, size) }
    }
}

/**
 * Reads the entry list of the archive in [file], parsing a growing prefix of the
 * file (64 KiB first, then doubling) until the header is complete. Returns null
 * if [file] is not a file, not an archive or cannot be read.
 */
fun psnpf1031r5_read(file: File): List<StoredItem>? {
    if (!file.isFile) return null
    return runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val total = raf.length()
            // An empty file gives a zero window. parse then throws short, and the size check
            // returns null.
            var window = minOf(total, 64L * 1024L)
            while (true) {
                val bytes = ByteArray(window.toInt())
                raf.seek(0)
                raf.readFully(bytes)
                try {
                    return@use parse(bytes, bytes.size)
                } catch (e: ShortDataException) {
                    // The whole file has been parsed and is still short, so it is not a complete
                    // archive.
                    if (bytes.size.toLong() >= total) return@use null
                    // Each try rereads from the start with twice the bytes, capped at the file
                    // length.
                    window = minOf(total, bytes.size.toLong() * 2L)
                }
            }
            null
        }
    }.getOrNull()
}
