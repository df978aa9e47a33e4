/*
 * Starts MainActivity under Robolectric against the local test server and checks the boot path:
 * the cover shows, the live host's shell loads and the host is kept in the preferences, and a
 * cover message through the bridge removes the cover and gets a reply.
 */
package pr.com.prono.android

import android.net.Uri
import android.os.Looper
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Runs the main looper until the WebView has been asked for a page, for at most 15 s.
    private fun loaded(app: MainActivity): String? {
        // Polls, because the live host is picked on a background thread and the load is posted
        // back to the main looper.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app.web).lastLoadedUrl?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun startShowsTheCoverAndLoadsTheLiveShellUntilThePageLiftsIt() {
        Server.start()
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cover = (0 until app.root.childCount).map(app.root::getChildAt).filterIsInstance<Cover>().single()
        assertTrue(cover.isShown)

        // The server stand-in answers as net.json's host: Net.live() finds it and it is kept.
        assertEquals("https://localhost" + Mirror.SHELL, loaded(app))
        assertEquals("https://localhost", app.prefs.live)
        assertEquals("https://localhost", Net(app).live())

        val replies = mutableListOf<String>()
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { replies += message }
            override fun postMessage(message: ByteArray) {}
        }
        // onPostMessage is called directly with a proxy that records each message; as the first
        // message, it makes this proxy the bridge's port.
        app.bridge.onPostMessage(app.web, WebMessageCompat("""{"type":"cover","id":1}"""),
            Uri.parse("https://localhost"), true, proxy)
        // Lets the lift and the reply posted to the UI thread run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(cover.parent === app.root)
        // Exact text: the reply's keys come out in the order event, id, result.
        assertEquals("""{"event":"reply","id":1,"result":true}""", replies.single())
    }
}
