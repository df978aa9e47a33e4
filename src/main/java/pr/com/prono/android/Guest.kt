package pr.com.prono.android

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Guest login without a screen: reads `pronal_api` from the stored config, asks
 * `/API2/guest` for a challenge, answers it with a key attestation chain over
 * sha256(nonce ‖ android id) plus the profile fields, and returns the `url` the server
 * hands back or an `error`.
 */
object Guest {

    /** Profile fields copied as strings into the answer body. */
    private val FIELDS = listOf("name", "seperator", "mail", "lang")

    /** Alias of the attestation key for the guest role. */
    private const val ALIAS = "guest"

    /**
     * Logs the guest in. [profile] carries `name`, `seperator`, `mail`, `lang` and `gender`
     * (int or null). Returns `{"url":…}` on success or `{"error":…}` (`pronal_api` unset or
     * not https / failed login); network failures are thrown.
     */
    fun login(ctx: Context, profile: JSONObject): JSONObject {
        val api = Prefs(ctx).config?.optString("pronal_api")?.trimEnd(*charArrayOf())
        if (api.isNullOrEmpty() || !api.startsWith("https://")) {
            return JSONObject().put("error", "pronal_api")
        }

        // Step 1: ask for the challenge ({`step`:`android_challenge`} → {`token`,`nonce`}).
        val (codeQ, bodyQ) = post(
            api,
            JSONObject().put("step", "android_challenge")
        )
        val ask = if (codeQ == 200) runCatching { JSONObject(bodyQ) }.getOrNull() else null
        val token = ask?.optString("token") ?: ""
        val nonce = ask?.optString("nonce")?.let {
            runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull()
        }
        if (token.isEmpty() || nonce == null) {
            return JSONObject().put("error", "HTTP $codeQ $bodyQ")
        }

        // Step 2: answer with the attestation chain over sha256(nonce ‖ device_id).
        val deviceId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(nonce)
            update(deviceId.toByteArray(Charsets.UTF_8))
        }.digest()
        val chain = attest(digest)

        val body = JSONObject()
            .put("step", "android_answer")
            .put("token", token)
            .put("android_id", deviceId)
            .put("chain", JSONArray(chain.map(::b64)))
            .put("password", "1")
            .put("description", "")
            .put("gender", if (profile.isNull("gender")) JSONObject.NULL else profile.optInt("gender"))
        for (k in FIELDS) body.put(k, profile.optString(k))

        val (code, resp) = post(api, body)
        val url = if (code == 200) runCatching { JSONObject(resp) }.getOrNull()?.optString("url") ?: "" else ""
        return if (url.isNotEmpty()) JSONObject().put("url", url)
        else JSONObject().put("error", "HTTP $code $resp")
    }

    /** POSTs JSON and returns (HTTP code, body). Throws if the network fails. */
    private fun post(api: String, body: JSONObject): Pair<Int, String> {
        val conn = URL("$api/API2/guest").openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val resp = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            code to resp
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Generates (reusing the alias) a keystore key with the [challenge] as the attestation
     * challenge and returns its certificate chain as DER bytes.
     */
    private fun attest(challenge: ByteArray): List<ByteArray> {
        // Tries StrongBox then without it, each with and without
        // `setDevicePropertiesAttestationIncluded` (API 31+); the last failure is rethrown.
        var last: Exception? = null
        for ((strongBox, props) in listOf(
            true to true, true to false, false to true, false to false
        )) {
            try {
                val builder = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec(""))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .setIsStrongBoxBacked(strongBox)
                if (props && Build.VERSION.SDK_INT >= 31) {
                    builder.setDevicePropertiesAttestationIncluded(true)
                }
                KeyPairGenerator.getInstance("", "AndroidKeyStore")
                    .apply { initialize(builder.build()); generateKeyPair() }
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                return ks.getCertificateChain(ALIAS).map { it.encoded }
            } catch (e: Exception) {
                last = e
            }
        }
        throw last!!
    }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
}
