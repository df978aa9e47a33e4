// Stand-in for the Android keystore, a device part that Robolectric lacks: a security provider named
// AndroidKeyStore that generates P-256 signing keys by the alias of their KeyGenParameterSpec and keeps
// each with a self-signed certificate, for the life of the JVM. The host side of a run installs it
// (install()); the app's code never does.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        private val keys = Collections.synchronizedMap(LinkedHashMap<String, Pair<PrivateKey, Certificate>>())

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }

        // DER: a tag, its length, then the parts.
        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { a, b -> a + b }
            val n = body.size
            val length = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + body
        }

        // A self-signed X.509 certificate for the key pair, named by the alias.
        private fun certificate(alias: String, pair: KeyPair): Certificate {
            val ecdsaSha256 = der(0x30, byteArrayOf(0x06, 0x08, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x04, 0x03, 0x02))
            val name = der(0x30, der(0x31, der(0x30, byteArrayOf(0x06, 0x03, 0x55, 0x04, 0x03), der(0x0C, alias.toByteArray()))))
            val validity = der(0x30, der(0x17, "260101000000Z".toByteArray()), der(0x17, "491231235959Z".toByteArray()))
            val tbs = der(0x30, der(0xA0, byteArrayOf(0x02, 0x01, 0x02)), byteArrayOf(0x02, 0x01, 0x01), ecdsaSha256,
                name, validity, name, pair.public.encoded)
            val sig = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(tbs); sign() }
            val cert = der(0x30, tbs, ecdsaSha256, der(0x03, byteArrayOf(0), sig))
            return CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream())
        }
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("spec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the curve and the alias are read from the spec, and a spec with no EC curve is
            // refused. Android's generator applies the spec's purposes, digests, certificate
            // subject and validity, and falls back to P-256 when no curve is given.
            val spec = params as KeyGenParameterSpec
            val curve = (spec.algorithmParameterSpec as? ECGenParameterSpec)?.name
            require(curve == "secp256r1") { "curve" }
            alias = spec.keystoreAlias
        }

        override fun generateKeyPair(): KeyPair {
            val alias = alias ?: error("uninitialized")
            // The key is an ordinary software key whose encoded bytes can be read, unlike keys in
            // Android's keystore, which do not expose their material.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            keys[alias] = pair.private to certificate(alias, pair)
            return pair
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        // The keystore's entries need no password.
        override fun engineGetEntry(alias: String, protParam: java.security.KeyStore.ProtectionParameter?): java.security.KeyStore.Entry? =
            keys[alias]?.let { java.security.KeyStore.PrivateKeyEntry(it.first, arrayOf(it.second)) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = keys[alias]?.let { arrayOf(it.second) }
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.second
        /**
         * Gives the time of the call, not when the key was generated, unlike Android's keystore.
         */
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = keys.entries.firstOrNull { it.value.second == cert }?.key
    }
}
