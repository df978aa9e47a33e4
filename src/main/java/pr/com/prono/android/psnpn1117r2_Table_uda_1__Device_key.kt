/*
 * Holds a P-256 signing key kept in the Android keystore under an alias built from the pin,
 * loading it if present or generating it otherwise; sign hashes data with SHA-256 and returns the
 * signature after EcdsaP256Codec.derToRaw converts it from DER.
 */
package pr.com.prono.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/** The device's signing key, kept in the Android keystore; only its public point leaves it. */
class psnpn1117r2_Table_uda_1__Device_key private constructor(private val privateKey: PrivateKey,
                             val point: ByteArray) {

    fun sign(data: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(data)
        }.sign()
        // A null from derToRaw throws an IllegalStateException instead of returning an empty
        // signature.
        return EcdsaP256Codec.derToRaw(signature) ?: error("signature")
    }

    companion object {
        /** Loads the key stored for [pin], or generates a P-256 signing key under that alias;
         * null on any failure. */
        fun open(pin: String): psnpn1117r2_Table_uda_1__Device_key? = try {
            val alias = "psnpn1117r2-$pin"
            // load(null) must run before an AndroidKeyStore can be queried.
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // A missing alias, or an entry of another type, gives null here and leads to
            // generating a new key.
            val entry = store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            if (entry != null) {
                psnpn1117r2_Table_uda_1__Device_key(entry.privateKey,
                    EcdsaP256Codec.point(entry.certificate.publicKey as ECPublicKey))
            } else {
                // The key may only sign, with SHA-256 digests on curve secp256r1, which matches
                // the algorithm used in sign.
                val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build()
                val pair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                    .apply { initialize(spec) }.generateKeyPair()
                psnpn1117r2_Table_uda_1__Device_key(pair.private,
                    EcdsaP256Codec.point(pair.public as ECPublicKey))
            }
        } catch (_: Throwable) { null }
    }
}
