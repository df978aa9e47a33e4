package pr.com.prono.android

import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

internal object Hex {
    private val rng = SecureRandom()

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /** SHA-256 of a slice of [b] (no copy). */
    @Throws(NoSuchAlgorithmException::class)
    fun sha256(b: ByteArray, off: Int, len: Int): ByteArray =
        MessageDigest.getInstance("SHA-256").apply { update(b, off, len) }.digest()

    /**
     * Masking stops negative bytes printing as ffffffff, so a byte of -1 gives "ff".
     */
    fun of(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Cryptographically strong random bytes. */
    fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    /** Standard Base64 with padding. */
    fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    /** Decode Base64, tolerant: null if the input isn't clean Base64. */
    fun unb64(s: String?): ByteArray? {
        // Unpadded, URL-safe or whitespace-containing input returns null before decoding is
        // attempted.
        if (s == null || s.length % 4 != 0 || !s.matches(Regex("^[A-Za-z0-9+/]*={0,2}$"))) return null
        return runCatching { Base64.decode(s, Base64.NO_WRAP) }.getOrNull()
    }

    /** Constant-time equality — avoids a timing oracle. */
    fun same(a: ByteArray?, b: ByteArray?): Boolean {
        if (a == null || b == null || a.size != b.size) return false
        // Every byte difference is ORed in with no early exit, so the time taken depends only on
        // the length.
        var d = 0; for (i in a.indices) d = d or (a[i].toInt() xor b[i].toInt())
        return d == 0
    }

    /** Parses a 64-character hex string into 32 bytes, or null if the length is wrong. */
    fun address(hex: String?): ByteArray? {
        if (hex == null || hex.length != 64) return null
        // A character outside hex makes toInt(16) throw NumberFormatException rather than return
        // null.
        return ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun utf8(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)
}
