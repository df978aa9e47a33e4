/*
 * Converts P-256 public keys between 65-byte uncompressed points and ECPublicKey, and converts
 * ECDSA signatures between raw 64-byte r||s and DER. verify chains these steps: it rebuilds the
 * key with publicKey, re-encodes the signature with rawToDer, and then checks it with
 * SHA256withECDSA. The curve parameters are looked up once, lazily, and shared by key
 * construction.
 */
package pr.com.prono.android

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

// ── ECDSA P-256 helpers: uncompressed point encoding, raw-(r||s)/DER conversion and verification. ──

internal object EcdsaP256Codec {
    /**
     * Resolved on first use from the platform's secp256r1 parameters.
     */
    private val params: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    fun publicKey(point: ByteArray): ECPublicKey? {
        // Only the uncompressed form is accepted: tag 0x04, then 32-byte X, then 32-byte Y.
        if (point.size != 65 || point[0] != 0x04.toByte()) return null
        val x = BigInteger(1, point.copyOfRange(1, 33))
        val y = BigInteger(1, point.copyOfRange(33, 65))
        // A point that is not on the curve makes generatePublic throw, and that becomes null.
        return runCatching {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params)) as ECPublicKey
        }.getOrNull()
    }

    fun point(key: ECPublicKey): ByteArray {
        val out = ByteArray(65); out[0] = 0x04
        fun put(bytes: ByteArray, slot: Int) {
            // toByteArray adds a sign byte when the top bit is set, giving 33 bytes, so only the
            // low 32 are kept. Shorter values are right-aligned, so X=0x05 lands at out[32].
            val trimmed = if (bytes.size > 32) bytes.copyOfRange(bytes.size - 32, bytes.size) else bytes
            System.arraycopy(trimmed, 0, out, slot + 32 - trimmed.size, trimmed.size)
        }
        put(key.w.affineX.toByteArray(), 1)
        put(key.w.affineY.toByteArray(), 33)
        return out
    }

    /** DER (30 len 02 len r_INT 02 len s_INT) → raw r||s (64 bytes), or null if malformed. */
    fun derToRaw(der: ByteArray): ByteArray? {
        if (der.size < 8 || der[0] != 0x30.toByte()) return null
        // Long-form lengths (0x81 and up) take extra bytes after this one, which are skipped to
        // reach the first INTEGER.
        var idx = 2; if (der[1].toInt() and 0x80 != 0) idx += der[1].toInt() and 0x7f
        val out = ByteArray(64)
        for (part in 0..1) {
            if (idx + 2 > der.size || der[idx] != 0x02.toByte()) return null
            idx++
            val len = der[idx].toInt() and 0xff; idx++
            if (idx + len > der.size) return null
            var comp = der.copyOfRange(idx, idx + len); idx += len
            // Strips DER sign padding, so a 33-byte r starting with 00 becomes 32 bytes.
            while (comp.size > 32 && comp[0] == 0.toByte()) comp = comp.copyOfRange(1, comp.size)
            if (comp.size > 32) return null
            System.arraycopy(comp, 0, out, part * 32 + 32 - comp.size, comp.size)
        }
        return out
    }

    private fun derInt(input: ByteArray): ByteArray {
        var v = input
        // A leading zero is kept only when the next byte has its high bit set.
        while (v.size > 1 && v[0] == 0.toByte() && (v[1].toInt() and 0x80) == 0) v = v.copyOfRange(1, v.size)
        // A set high bit would read as negative, so r=9a… becomes 00 9a….
        if ((v[0].toInt() and 0x80) != 0) v = byteArrayOf(0) + v
        return byteArrayOf(0x02, v.size.toByte()) + v
    }

    /** raw r||s (64 bytes) → DER (30 len 02 len r_INT 02 len s_INT), for the framework verifier. */
    fun rawToDer(raw: ByteArray): ByteArray {
        val body = derInt(raw.copyOfRange(0, 32)) + derInt(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    fun verify(bytes: ByteArray, sig: ByteArray?, point: ByteArray?): Boolean {
        // Only raw 64-byte signatures pass; DER input is rejected here.
        if (sig == null || sig.size != 64 || point == null) return false
        val key = publicKey(point) ?: return false
        // Any exception from the provider or the encoding counts as a failed verification.
        return runCatching {
            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(key); s.update(bytes)
            s.verify(rawToDer(sig))
        }.getOrDefault(false)
    }
}
