/*
 * Opens AES-GCM sealed frames under keys derived from a day key by HMAC-SHA256, and derives a
 * 16-byte tag for a talk and day. openMove runs the fullest check: it opens a frame, splits off a
 * 64-byte signature, parses the move, and rejects it unless the fields, certificate, signature and
 * beacon all pass. Every failure gives null, never an exception.
 */
package pr.com.prono.android

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Opens moves sealed under a day key and checks their signature, certificate and beacon. */
object MoveCipher {

    /**
     * A new Mac is built per call, so no state is shared between calls.
     */
    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    /**
     * The AES key is the HMAC of the text SEAL under the day key, so the day key itself never
     * feeds AES directly.
     */
    fun sealKey(dayKey: ByteArray): ByteArray = hmac(dayKey, Hex.utf8("SEAL"))

    /**
     * A two-step HMAC whose output keeps its first 16 bytes: the inner one derives a key from the
     * day key, the outer one covers "talk|day".
     */
    fun tag(talk: String, day: String, dayKey: ByteArray): ByteArray =
        hmac(hmac(dayKey, Hex.utf8("TAG")), Hex.utf8("$talk|$day")).copyOfRange(0, 16)

    fun open(sealed: ByteArray, dayKey: ByteArray, what: String, talk: String, day: String): ByteArray? {
        // A frame is a 12-byte nonce, a 16-byte GCM tag, then the ciphertext, so 28 bytes is the
        // smallest frame, holding an empty ciphertext.
        if (sealed.size < 28) return null
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(sealKey(dayKey), "AES"),
                   GCMParameterSpec(128, sealed.copyOfRange(0, 12)))
            // The additional data binds the frame to its purpose, talk and day, so a frame opened
            // with any other of these fails authentication.
            c.updateAAD(Hex.utf8("$what|$talk|$day"))
            // The JCE GCM cipher expects the tag after the ciphertext, so the two parts are
            // swapped back before decryption; a bad tag throws and gives null.
            c.doFinal(sealed.copyOfRange(28, sealed.size) + sealed.copyOfRange(12, 28))
        } catch (e: Throwable) { null }
    }

    private val kinds = listOf("make", "send", "edit", "emend", "delete", "like", "add",
        "remove", "leave", "owner", "rename", "call", "witness")
    private val minRe = Regex("")

    /** null for any frame that does not verify. */
    fun openMove(sealed: ByteArray, day: String, dayKey: ByteArray, talk: String): Opened? {
        val env = open(sealed, dayKey, "MOVE", talk, day) ?: return null
        // The first 64 bytes are the signature, and at least one byte of signed text must follow.
        if (env.size < 65) return null
        val sig = env.copyOfRange(0, 64); val plain = env.copyOfRange(64, env.size)
        val move = try { J.obj(J.parseBytes(plain)) } catch (e: Throwable) { null } ?: return null
        val kind = J.str(move["kind"])
        val id = J.str(move[""]) ?: return null
        if (kind == "ruling" || kind == "checkpoint") return null
        if (!id.matches(minRe)) return null
        // Unknown kinds, and moves naming another talk than the one asked for, are rejected.
        if (!kind.orEmpty().let { kinds.contains(it) } || J.str(move["talk"]) != talk) return null
        // The first eight characters of the id must equal the day.
        if (id.substring(0, 8) != day) return null
        if (move["anchored"] !is Boolean) return null
        move["prev"]?.let { if (it !is String || !it.matches(Regex(""))) return null }
        val cert = psnpn1117r2_ud9_ufa__The_Certificate.certificate(move["cert"]) ?: return null
        // The signature covers the plain bytes exactly as received, not a re-encoding of the
        // parsed move.
        if (!EcdsaP256Codec.verify(plain, sig, cert.point)) return null
        // Characters 16 to 30 of the id give the pin that a non-pronal certificate must match.
        val pin = id.substring(16, 31)
        if (!cert.pronal && cert.pin != pin) return null
        // Only non-pronal certificates are checked for having ended.
        if (!cert.pronal && psnpn1117r2_ud9_ufa__The_Certificate.ended(cert.serial)) return null
        // The beacon has to open under one of the online keys.
        val beacon = psnpn1117r2_ud9_ufa__The_Certificate.onlineKeys().firstNotNullOfOrNull {
            psnpn1117r2_open_statement(move["beacon"], "beacon", it)
        } ?: return null
        val bound = J.str(beacon[""]) ?: return null
        // The comparison is on strings, so the first 16 id characters must sort at or after the
        // beacon's bound.
        if (id.substring(0, 16) < bound) return null
        return Opened(move, pin, cert.pronal)
    }

    class Opened(val move: Map<String, Any?>, val pin: String, val pronal: Boolean)
}
