package pr.com.prono.android

import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

// The server stand-in (stubs/server) on https://localhost, started once for the tests that need it
// and stopped when their JVM ends; what the run makes happen there goes through its /_run/ paths.
object Server {
    const val LIVE = "https://localhost"
    const val API = "$LIVE/pronal"
    const val ADA = "100000000000001"
    const val BO = "100000000000002"
    const val ADA_CSRF = "a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1"
    const val BO_CSRF = "b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2"
    val dir = File(System.getProperty("prono.server.dir", "target/server"))
    val apps = File(dir, "app")

    private fun up() = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess

    @Synchronized fun start() {
        if (up()) return
        val process = ProcessBuilder("node", "server.js").directory(File(System.getProperty("prono.server", "../stubs/server")))
            .redirectErrorStream(true).redirectOutput(File(dir, "server.log")).apply {
                environment()["CERT_DIR"] = dir.absolutePath
                environment()["APP_DIR"] = apps.absolutePath
            }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 20_000
        while (!up()) {
            check(process.isAlive && System.currentTimeMillis() < end) { File(dir, "server.log").readText() }
            Thread.sleep(100)
        }
    }

    fun call(path: String, body: String = "", headers: Map<String, String> = emptyMap()): JSONObject {
        val c = URL(LIVE + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        headers.forEach(c::setRequestProperty)
        c.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes().decodeToString() })
    }

    // Makes an event happen for a user's sockets; gives how many it reached.
    fun emit(pin: String, event: String, data: JSONObject) =
        call("/_run/emit", JSONObject().put("pin", pin).put("event", event).put("data", data).toString()).getInt("sent")

    fun token(session: String, csrf: String) =
        call("/API/pronal_token", "csrf_token=$csrf", mapOf("Cookie" to "session=$session")).getString("token")

    // What the app's sockets sent, as {pin, event, data}.
    fun seen(event: String) = call("/_run/seen").getJSONArray("seen").let { a -> (0 until a.length()).map(a::getJSONObject) }
        .filter { it.getString("event") == event }
}
