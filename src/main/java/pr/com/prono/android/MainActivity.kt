/*
 * Builds the screen and the app's parts in onCreate: preferences, the network probe, disk, mirror,
 * the picked-file store, friends, camera and the bridge, then a WebView with the boot cover on
 * top. Every WebView request is offered in turn to store, mirror and disk, and the first response
 * that is not null wins. The bridge is added as the "prono" message listener for the known
 * origins. A background thread picks the live host, then, back on the UI thread, loads its shell
 * and starts the push service. Activity results go through one pending callback, and notification
 * taps from onCreate and onNewIntent become events for the page.
 */
package pr.com.prono.android

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.io.File
import java.net.URL

/**
 * The shell: the boot cover over a WebView that loads the live host's app, whose requests the page
 * mirror and the disk store answer where they can, and the bridge to the page.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onResume and cleared in onPause only if it still points at this activity, so a newer
     * activity's value is not wiped.
     */
    companion object {
        // The activity on screen, if any.
        @Volatile var visible: MainActivity? = null
    }

    lateinit var root: FrameLayout
    lateinit var web: WebView
    lateinit var origins: Set<String>
    lateinit var prefs: Prefs
    lateinit var bridge: Bridge
    lateinit var store: Store
    lateinit var disk: Disk
    lateinit var mirror: Mirror
    lateinit var friends: Friends
    lateinit var camera: Camera
    private var cover: Cover? = null

    // One activity result at a time: the callback of the latest launch.
    private var pending: ((ActivityResult) -> Unit)? = null
    /**
     * Registered as a field initializer, before the activity starts, as the result API requires.
     * The callback is cleared before it is called, so a stray second result finds nothing to call.
     */
    private val results = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pending?.also { pending = null }?.invoke(result)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        val net = Net(this)
        // Read once; Store.file and the message listener both check against this set.
        origins = net.getOrigins()
        disk = Disk(this)
        mirror = Mirror(this)
        store = Store(this)
        friends = Friends(this)
        camera = Camera(this)
        bridge = Bridge(this)
        // From here on, the companion helpers of Bridge reach this activity's page.
        Bridge.current = bridge

        root = FrameLayout(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                store.serve(request) ?: mirror.serve(request) ?: disk.serve(request) ?: disk.take(request)
        }
        web.setDownloadListener { url, _, disposition, mime, _ -> download(url, disposition, mime) }
        // Without this feature the page gets no bridge, and messages from origins outside the set
        // are not delivered.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "prono", origins, bridge)
        }
        root.addView(web)
        // Added after the WebView so it is drawn on top; the cover's content is read from the disk
        // store's Cover.FILE.
        cover = Cover(this, disk.read(Cover.FILE)).also { root.addView(it) }
        setContentView(root)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back goes first to friends, then to the WebView's history, and only then to the
                // default handling.
                if (friends.back()) return
                if (web.canGoBack()) { web.goBack(); return }
                // Disabling this callback before dispatching again lets the default handling run,
                // which closes the activity.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })

        disk.warm()
        // The probe waits on the network, so it runs off the main thread.
        Thread {
            // Takes the host the probe finds live, else the last kept host, else the first known
            // host.
            val live = net.live() ?: prefs.live ?: net.getHosts().firstOrNull()
            runOnUiThread {
                // With no host at all nothing loads, and the cover stays over an empty page.
                if (live == null) return@runOnUiThread
                prefs.live = live
                web.loadUrl(live + Mirror.SHELL)
                Push.start(this)
            }
        }.start()
        opened(intent)
        exempt()
    }

    // Asks once to leave the app out of battery optimisation, so the push service keeps running;
    // the OEM steps follow.
    private fun exempt() {
        // Already asked, or already exempt: only the OEM steps run.
        if (prefs.exemptAsked || getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) {
            Oem.setup(this)
            return
        }
        prefs.exemptAsked = true
        val ask = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        // If no screen takes the request, the OEM steps run at once; otherwise they run when that
        // screen returns.
        if (!tryLaunch(ask) { Oem.setup(this) }) Oem.setup(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        opened(intent)
    }

    // A notification's tap: its extras go to the page as the notification event.
    private fun opened(intent: Intent) {
        val extras = intent.extras ?: return
        // Only these extras are forwarded; an intent without any of them sends no event.
        val keys = listOf("talk", "talk_type", "call", "accept", "call_sheet").filter(extras::containsKey)
        if (keys.isEmpty()) return
        val event = JSONObject().put("event", "notification")
        @Suppress("DEPRECATION") keys.forEach { event.put(it, extras.get(it)) }
        bridge.emit(event)
    }

    // The page has drawn: the cover fades out.
    fun lift() = runOnUiThread { cover?.lift(); cover = null }

    override fun onResume() {
        super.onResume()
        visible = this
        Updater.resume(this)
    }

    override fun onPause() {
        if (visible === this) visible = null
        super.onPause()
    }

    override fun onDestroy() {
        camera.close()
        friends.close()
        // Cleared only if no newer activity has already put its own bridge there.
        if (Bridge.current === bridge) Bridge.current = null
        web.destroy()
        super.onDestroy()
    }

    fun launch(intent: Intent, done: (ActivityResult) -> Unit) {
        tryLaunch(intent, done)
    }

    // False when no activity takes the intent.
    fun tryLaunch(intent: Intent, done: (ActivityResult) -> Unit): Boolean = try {
        // Set before the launch; a newer launch replaces an earlier pending callback, which then
        // never runs.
        pending = done
        results.launch(intent)
        true
    } catch (_: Exception) {
        pending = null
        false
    }

    // Saves a download under files/downloads and offers it through the file provider.
    private fun download(url: String, disposition: String?, mime: String?) {
        val name = URLUtil.guessFileName(url, disposition, mime)
        Thread {
            runCatching {
                val c = CertTrust.open(URL(url))
                // The WebView's cookie is sent only for network URLs.
                if (URLUtil.isNetworkUrl(url)) c.setRequestProperty("Cookie", Web.cookie(url))
                val file = File(File(filesDir, "downloads").apply { mkdirs() }, name)
                val type = try {
                    c.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    // The type comes from the download listener, else from the response, else it
                    // falls back to a plain binary type.
                    mime ?: c.contentType ?: "application/octet-stream"
                } finally { c.disconnect() }
                // A failure at any step is swallowed by runCatching, and then no notification is
                // shown.
                Notify.downloaded(this, name, FileProvider.getUriForFile(this, "$packageName.files", file), type)
            }
        }.start()
    }
}
