/*
 * Each call to throwaway generates a new key pair, then builds every structure bottom-up through
 * encodeTlv, where each helper returns finished bytes that the enclosing call measures for its
 * length prefix. The to-be-signed part is assembled and signed first, so the certificate bytes
 * exist before the keystore wraps them. The object holds no state between calls.
 */
package pr.com.prono.android

import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets

// Mints a throwaway P-256 key, a self-signed certificate for it and a PKCS12
// keystore holding both, using a small hand-written DER encoder.
object psnpn1117r2_u17b_b__Peer_Proof {

    // One DER element: tag, definite length (short or long form), then the parts.
    private fun encodeTlv(tag: Int, vararg parts: ByteArray): ByteArray {
        // Parts are joined first because the length prefix needs the full body size.
        val body = ByteArrayOutputStream().apply { for (part in parts) write(part) }.toByteArray()
        return ByteArrayOutputStream().apply {
            write(tag)
            // Long form writes a byte count and then big-endian length bytes, so a 300-byte body
            // gets 0x82 0x01 0x2C.
            if (body.size < 128) write(body.size) else {
                val lenBytes = mutableListOf<Int>()
                var remaining = body.size
                while (remaining > 0) { lenBytes.add(0, remaining and 0xFF); remaining = remaining shr 8 }
                write(0x80 or lenBytes.size)
                for (b in lenBytes) write(b)
            }
            write(body)
        }.toByteArray()
    }

    private fun seq(vararg parts: ByteArray): ByteArray = encodeTlv(0x30, *parts)
    private fun set(vararg parts: ByteArray): ByteArray = encodeTlv(0x31, *parts)
    private fun octets(content: ByteArray): ByteArray = encodeTlv(0x04, content)
    private fun explicit0(inner: ByteArray): ByteArray = encodeTlv(0xA0, inner)

    // A one-byte INTEGER; only small values are encoded here.
    private fun encodeInt(value: Int): ByteArray = encodeTlv(0x02, byteArrayOf(value.toByte()))

    private fun encodeOid(dotted: String): ByteArray {
        // The input needs at least two arcs, and arcs parse as Long so that large values survive
        // before being split into 7-bit groups.
        val c = dotted.split('.').map { it.toLong() }
        val body = ByteArrayOutputStream().apply {
            write((c[0] * 40 + c[1]).toInt())
            for (value in c.drop(2)) {
                var v = value
                val sub = mutableListOf<Int>()
                // The lowest group goes in without the high bit and each earlier group gets 0x80
                // set, so 840 becomes 0x86 0x48.
                sub.add(0, (v and 0x7F).toInt())
                v = v shr 7
                while (v > 0) { sub.add(0, ((v and 0x7F).toInt() or 0x80)); v = v shr 7 }
                for (b in sub) write(b)
            }
        }.toByteArray()
        return encodeTlv(0x06, body)
    }

    // UTCTime, always in UTC.
    private fun time(d: Date): ByteArray {
        // Locale.ROOT keeps the digits ASCII for the US_ASCII encoding below.
        val sdf = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT)
        // Without this the text would be local time while still ending in a literal Z.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val text = sdf.format(d)
        return encodeTlv(0x17, text.toByteArray(Charsets.US_ASCII))
    }

    /**
     * The private key leaves only inside pkcs12.
     */
    class Throwaway(val certDer: ByteArray, val pkcs12: ByteArray)

    /** Mints the throwaway certificate and a PKCS12 keystore holding it with its key. */
    fun throwaway(): Throwaway {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val pair = generator.generateKeyPair()

        val oidCn = encodeOid("2.5.4.3")
        val name = seq(set(seq(oidCn, encodeTlv(0x0C, "pronal".toByteArray(Charsets.UTF_8)))))
        val sha256WithEcdsa = seq(encodeOid("1.2.840.10045.4.3.2"))
        val now = System.currentTimeMillis()
        /**
         * There are eight random bytes with the top bit cleared so the INTEGER reads as positive.
         */
        val serial = ByteArray(8).also { SecureRandom().nextBytes(it) }.also { it[0] = (it[0].toInt() and 0x7F).toByte() }
        /**
         * Issuer and subject are the same name, which makes it self-signed. Validity starts five
         * minutes back and ends ten 365-day years ahead.
         */
        val tbs = seq(
            encodeTlv(0xA0, encodeInt(2)),
            encodeTlv(0x02, serial),
            sha256WithEcdsa,
            name,
            seq(time(Date(now - 5 * 60_000L)), time(Date(now + 10 * 365L * 24 * 60 * 60_000L))),
            name,
            pair.public.encoded,
        )
        /**
         * This signs exactly the tbs bytes, which are embedded unchanged below.
         */
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(pair.private); update(tbs) }.sign()
        /**
         * The zero byte before the signature counts unused bits, none here.
         */
        val certDer = seq(tbs, sha256WithEcdsa, encodeTlv(0x03, byteArrayOf(0), signature))

        // PKCS12 keystore without encryption or MAC: one safe with the cert bag, one with the key bag.
        val oidData = encodeOid("1.2.840.113549.1.7.1")
        /**
         * The key goes in as its own encoded form under an explicit 0 wrapper.
         */
        val keyBag = seq(encodeOid("1.2.840.113549.1.12.10.1.1"), explicit0(pair.private.encoded))
        val certBag = seq(encodeOid("1.2.840.113549.1.12.10.1.3"), explicit0(seq(encodeOid("1.2.840.113549.1.9.22.1"), explicit0(octets(certDer)))))
        /**
         * Each safe is a data content whose octets hold a sequence of one bag.
         */
        val certSafe = seq(oidData, explicit0(octets(seq(certBag))))
        val keySafe = seq(oidData, explicit0(octets(seq(keyBag))))
        /**
         * This writes version 3, then one data content wrapping both safes.
         */
        val pkcs12 = seq(encodeInt(3), seq(oidData, explicit0(octets(seq(certSafe, keySafe)))))
        return Throwaway(certDer, pkcs12)
    }
}
