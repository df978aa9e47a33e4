/*
 * Sends HTTP GET and form POST requests and returns the body of a 200 response. One pair of calls
 * goes through CertTrust with the WebView cookie and an app header. The other pair uses a bearer
 * token and accepts only https addresses. Any other status throws IllegalStateException with the
 * code as its message, and the connection is always disconnected.
 */
package pr.com.prono.android

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object Web {

    /**
     * Gives an empty string when CookieManager throws or holds no cookie for the base.
     */
    fun cookie(base: String): String =
        try { CookieManager.getInstance().getCookie(base) } catch (e: Throwable) { null } ?: ""

    /**
     * With auth false, no Cookie header is sent.
     */
    fun get(base: String, path: String, auth: Boolean = true): ByteArray {
        val c = open(base, path, auth)
        try {
            // Reading responseCode sends the request, so a status such as 404 throws with message
            // "404".
            if (c.responseCode != 200) throw IllegalStateException("${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    fun post(base: String, path: String, form: Map<String, String>): String {
        val c = open(base, path, true)
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Keys and values are URL-encoded as UTF-8, so {a: "x y"} becomes "a=x+y".
        val body = form.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        try {
            // The body must be written before responseCode is read, since reading the status sends
            // the request.
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (c.responseCode != 200) throw IllegalStateException("${c.responseCode}")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally { c.disconnect() }
    }

    /**
     * Works like get, but authenticates with a bearer token on a plain connection instead of the
     * cookie.
     */
    fun pronalGet(api: String, path: String, token: String): ByteArray {
        val c = bearer(api, path, token)
        try {
            if (c.responseCode != 200) throw IllegalStateException("${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    fun pronalPost(api: String, path: String, token: String, form: Map<String, String>): String {
        val c = bearer(api, path, token)
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val body = form.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        try {
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (c.responseCode != 200) throw IllegalStateException("${c.responseCode}")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally { c.disconnect() }
    }

    private fun bearer(api: String, path: String, token: String): HttpURLConnection {
        // Addresses that are not https are refused before any connection is opened, so the token
        // is never sent over them.
        if (!api.startsWith("https://")) throw IllegalStateException("api")
        val c = URL(api.trimEnd(*charArrayOf()) + path).openConnection() as HttpURLConnection
        // The connection waits up to 15 seconds to connect and up to 60 seconds for each read.
        c.connectTimeout = 15000
        c.readTimeout = 60000
        c.useCaches = false
        c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    private fun open(base: String, path: String, auth: Boolean): HttpURLConnection {
        // These connections are opened through CertTrust rather than plain URL.openConnection.
        val c = CertTrust.open(URL(base.trimEnd(*charArrayOf()) + path))
        c.connectTimeout = 15000
        c.readTimeout = 60000
        c.useCaches = false
        c.setRequestProperty("X-Prono-Android", "1")
        if (auth) c.setRequestProperty("Cookie", cookie(base))
        return c
    }
}
