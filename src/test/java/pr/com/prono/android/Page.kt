package pr.com.prono.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// The page's part: posts its JSON messages to the bridge and keeps what the app sends back.
class Page(private val app: MainActivity) {
    val got = mutableListOf<JSONObject>()
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { synchronized(got) { got += JSONObject(message) } }
        override fun postMessage(message: ByteArray) {}
    }

    fun post(json: String) = app.bridge.onPostMessage(app.web, WebMessageCompat(json), Uri.parse("https://localhost"), true, proxy)

    // Runs the main looper until a message matches, for at most 20 s.
    fun await(match: (JSONObject) -> Boolean): JSONObject? = until { synchronized(got) { got.firstOrNull(match) } }

    // As the top-level until, null when not in time.
    fun <T> until(value: () -> T?): T? = runCatching { pr.com.prono.android.until(value) }.getOrNull()

    // The intent of the activity the app launched for a result that matches, past what it launched before.
    fun launched(match: (Intent) -> Boolean): Intent = until {
        generateSequence { shadowOf(app).nextStartedActivityForResult }.firstOrNull { match(it.intent) }
    }!!.intent

    // The result of the reply to a message id; JSONObject.NULL when it came back null.
    fun reply(id: Int): Any? = await { it.optString("event") == "reply" && it.optInt("id") == id }?.opt("result")
}

// Runs the main looper until the value is there (not null or false), for at most 20 s.
fun <T> until(value: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.takeIf { it != false }?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("not in time")
}
