package pr.com.prono.android

import android.content.Context

import kotlin.text.Charsets

import org.json.JSONObject

/** Holds the bearer token for the pronal API and a small key-value store kept in one file per PIN. */
class psnpn1117r2_ud9_a__The_Bearer_Token(private val ctx: Context, folder: java.io.File, val pin: String) {
    private val path = java.io.File(folder, "$pin.psnpn1117r2_kept")
    private val sync = Any(); private val renewing = Any(); private val saving = Any()
    private val data: LinkedHashMap<String, Any?> = loadData()
    @Volatile private var bearer: String? = null

    /** True once a call got a response from the API, false when a call could not connect or renew. */
    @Volatile var reached: Boolean = false
        private set

    private fun loadData(): LinkedHashMap<String, Any?> = try {
        // A missing or unreadable file, or one that is not a JSON object, starts an empty store.
        J.obj(J.parse(path.readText(Charsets.UTF_8)))?.let { LinkedHashMap<String, Any?>(it) } ?: LinkedHashMap()
    } catch (e: Throwable) { LinkedHashMap() }

    private fun save() = synchronized(saving) {
        try {
            // The map is copied to text under the lock, and the slow write happens outside it.
            // Saves take turns, so the newest copy is the one written last.
            val text = synchronized(sync) { J.stringify(data) }
            val next = java.io.File(path.parentFile, path.name + ".new")
            next.writeText(text, Charsets.UTF_8)
            // The file is written to a side file and then renamed over the old one. If the rename
            // fails, the file is written in place.
            if (!next.renameTo(path)) path.writeText(text, Charsets.UTF_8)
        } catch (e: Throwable) { /* a failed write is ignored */ }
    }

    /** This yard's own key-value memory. */
    fun kept(name: String): Any? = synchronized(sync) { data[name] }
    fun keep(name: String, value: Any?) { synchronized(sync) { data[name] = value }; save() }

    /** The API base from the config's pronal_api; only an https base is accepted. */
    fun getApi(): String? {
        val api = Prefs(ctx).config?.optString("pronal_api") ?: return null
        val u = api.trimEnd('/')
        // With a non-https base, call returns null without connecting and leaves reached
        // unchanged.
        return if (u.startsWith("https://")) u else null
    }

    private fun renew(force: Boolean): Boolean {
        // The token is cleared first, so a failed renewal leaves none, and the next call tries
        // again.
        bearer = null
        val p = Prefs(ctx); val config = p.config ?: return false
        val live = p.live; val csrf = config.optString("csrf", "")
        if (live != null && csrf.length > 0) {
            val body = try {
                val inn = JSONObject(Web.post(
                    live, "/API/pronal_token",
                    if (force) mapOf("csrf_token" to csrf, "force" to "1") else mapOf("csrf_token" to csrf)))
                inn.optString("token")
            } catch (e: Throwable) { null }
            if (!body.isNullOrEmpty()) { bearer = body; return true }
        }
        val fallback = config.optString("pronal_token", "")
        // A forced renewal never falls back to the config token, so a retry after a 401 does not
        // resend it.
        if (fallback.length > 0 && !force) { bearer = fallback; return true }
        return false
    }

    private fun form(kv: Map<String, String>): ByteArray = kv.entries
        .joinToString("&") { "${java.net.URLEncoder.encode(it.key, "UTF-8")}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" }
        .toByteArray(Charsets.UTF_8)

    /** One call with the Bearer Token attached. A 200 comes back parsed; anything else is null.
     * A 401 drops the token and retries once with a forced renewal. */
    fun call(post: Boolean, route: String, body: (() -> Pair<String, ByteArray>)? = null): Any? {
        val api = getApi() ?: return null
        var forced = false
        repeat(2) {
            // Only one thread renews at a time, and a thread that waited here reuses the token
            // another thread just got. On the second pass after a 401, the renewal is forced.
            synchronized(renewing) { if (bearer == null && !renew(forced)) { reached = false; return null } }
            try {
                val c = (java.net.URL("$api/$route")
                    .openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000; useCaches = false
                    setRequestProperty("Authorization", "Bearer $bearer")
                }
                if (post) {
                    c.requestMethod = "POST"; c.doOutput = true
                    // A POST without a body sends an empty form.
                    val b = body?.invoke() ?: ("application/x-www-form-urlencoded" to ByteArray(0))
                    c.setRequestProperty("Content-Type", b.first)
                    c.outputStream.use { it.write(b.second) }
                }
                try {
                    // Any status code counts as reached, including 401 and errors.
                    val code = c.responseCode; reached = true
                    // A 401 clears the token and runs the loop once more. A second 401 ends the
                    // loop and returns null.
                    if (code == 401) { bearer = null; forced = true; return@repeat }
                    if (code != 200) return null
                    // A 200 whose body does not parse also gives null.
                    return runCatching { J.parseBytes(c.inputStream.use { it.readBytes() }) }.getOrNull()
                } finally {
                    c.disconnect()
                }
            } catch (e: Exception) {
                // A failure to connect or to write or read the stream marks the API unreached.
                reached = false; return null
            }
        }
        return null
    }

    /** A form-encoded POST body with the fields in the given order. */
    fun formOf(vararg kv: String): () -> Pair<String, ByteArray> = {
        val map = LinkedHashMap<String, String>()
        var i = 0; while (i + 1 < kv.size) { map[kv[i]] = kv[i + 1]; i += 2 }
        "application/x-www-form-urlencoded" to form(map)
    }

    /** Refreshes the kept STUN list from the server when it answers and returns the kept list. */
    fun stun(): List<String> {
        // Only a list reply replaces the kept list. Otherwise the last kept list is returned.
        val ice = J.get(call(true, "talks/ice.php"), "stunServers")
        (ice as? List<*>)?.let { keep("stun", it.toList()) }
        return J.list(kept("stun")).mapNotNull { J.str(it) }
    }

    fun beacon(): Any? = call(false, "mesh/beacon.php")
    fun admitted(): Any? = J.get(call(false, "mesh/admitted.php"), "admitted")
    fun certificate(key: String, proof: String, rulings: Int) =
        call(true, "mesh/certificate.php", formOf("key", key, "proof", proof, "rulings", rulings.toString()))
    /** Posts the packets and receipts as a multipart body. */
    fun handIn(packets: ByteArray, receipts: Any?): Any? =
        call(true, "mesh/hand_in.php") { handInBody(packets, receipts) }

    private fun handInBody(packets: ByteArray, receipts: Any?): Pair<String, ByteArray> {
        val boundary = "psnpn1117r2" + Hex.of(Hex.random(12))
        val out = java.io.ByteArrayOutputStream()
        fun line(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
        line("--$boundary\r\nContent-Disposition: form-data; name=\"packets\"; filename=\"packets.bin\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n")
        out.write(packets)
        line("\r\n--$boundary\r\nContent-Disposition: form-data; name=\"receipts\"\r\n\r\n")
        // Null receipts are sent as an empty JSON array.
        line(J.stringify(receipts ?: listOf<Any>()))
        line("\r\n--$boundary--\r\n")
        return "multipart/form-data; boundary=$boundary" to out.toByteArray()
    }

    fun nameCard(pin: String) = call(false, "mesh/name_card.php?pin=" + java.net.URLEncoder.encode(pin, "UTF-8"))
}
