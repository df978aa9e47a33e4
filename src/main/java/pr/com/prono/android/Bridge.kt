/*
 * Receives the page's web messages, parses each as one JSON object and sends it by its "type" to
 * the activity's parts. A message that carries an id is answered with a reply event. Outgoing text
 * goes through post, which uses the reply proxy of the latest message; until the page's first
 * message arrives, post queues events in early under that list's lock. Disk, mirror, guest, video
 * work and most node requests run on a cached thread pool and reply from there, while post moves
 * each send back to the UI thread. The companion's current lets code outside the activity push
 * node and hangup events to whichever bridge is live.
 */
package pr.com.prono.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import com.yalantis.ucrop.UCropActivity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.util.concurrent.Executors

/**
 * The page's web-message listener: one JSON object a message, `{"type", "id", ...}`, handed to the
 * part that serves its type. A message with an id is answered `{"event": "reply", "id", "result"}`;
 * the app's own events go out through the proxy of the latest message.
 */
class Bridge(private val app: MainActivity) : WebViewCompat.WebMessageListener {

    /**
     * MainActivity sets current in onCreate and clears it in onDestroy only if it still points at
     * that bridge; both helpers do nothing while it is null.
     */
    companion object {
        // The bridge of the running activity, for the parts Android starts on their own.
        @Volatile var current: Bridge? = null

        // A node's event for the page.
        fun node(pin: String, channel: Int, value: Any?) {
            // The event is {"event":"node","pin","type":channel,"body"} in that key order; a body
            // that J cannot write throws here, on the caller's thread, before post is reached.
            current?.post(J.stringify(J.o("event", "node", "pin", pin, "type", channel, "body", value)))
        }

        // The call was hung up from its notification.
        fun hangup() {
            current?.post(J.stringify(J.o("event", "hangup")))
        }
    }

    /**
     * Null until the page's first message. It is volatile because onPostMessage writes it while
     * pool threads read it in post.
     */
    @Volatile private var proxy: JavaScriptReplyProxy? = null
    // Events made before the page's first message, sent once it has spoken.
    private val early = mutableListOf<String>()
    /**
     * Unbounded cached pool: each request waiting at once gets its own thread, and idle threads
     * are reused.
     */
    private val work = Executors.newCachedThreadPool()

    override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean,
                               replyProxy: JavaScriptReplyProxy) {
        // On the first message the proxy is set and the queue is flushed under the same lock post
        // takes, so no event can be queued after the flush and left behind. Inside the lock proxy
        // is already set, so each post sends instead of queueing again.
        if (proxy == null) synchronized(early) { proxy = replyProxy; early.forEach(::post); early.clear() }
        // Every later message replaces the proxy, so replies and events go to the page that spoke
        // last.
        proxy = replyProxy
        // Empty data, or text that is not a JSON object, ends the message silently, with no reply
        // even when an id was sent.
        val msg = runCatching { JSONObject(message.data ?: return) }.getOrNull() ?: return
        // The id may be any JSON value, such as a number or a string, and is echoed back
        // unchanged. Without an id nothing is ever replied.
        val id = msg.opt("id")
        fun reply(result: Any?) {
            // A null result is sent as JSON null, so the page still gets an answer, e.g.
            // {"event":"reply","id":1,"result":null}.
            if (id != null) post(JSONObject().put("event", "reply").put("id", id).put("result", result ?: JSONObject.NULL).toString())
        }
        // Runs the task on the pool; a thrown exception becomes the result {"error": "<exception
        // text>"} instead of being lost.
        fun later(task: () -> Any?) = work.execute { reply(runCatching(task).getOrElse { JSONObject().put("error", it.toString()) }) }
        // An unknown or missing type matches no branch and gets no reply.
        when (msg.optString("type")) {
            "cover" -> { app.lift(); reply(true) }
            "friends" -> app.friends.handle(msg, replyProxy)
            "camera" -> {
                // Always four ints: missing entries read as 0 and a missing array gives all zeros,
                // e.g. [10,20] becomes [10,20,0,0].
                val r = msg.optJSONArray("rect")?.let { a -> IntArray(4) { a.optInt(it) } } ?: IntArray(4)
                when (msg.optString("action")) {
                    "open" -> app.camera.open(r)
                    "move" -> app.camera.move(r)
                    "close" -> app.camera.close()
                }
                // Replies true for every action, including an unknown one that did nothing.
                reply(true)
            }
            "disk" -> later { disk(msg) }
            "mirror" -> later { mirror(msg) }
            "video" -> video(msg, ::reply)
            "guest" -> later { Guest.login(app, msg.optJSONObject("profile") ?: JSONObject()) }
            "config" -> {
                val config = msg.optJSONObject("config") ?: JSONObject()
                // Merged before the next steps, so the channels and the push start read the
                // updated config.
                app.prefs.merge(config)
                Notify.channels(app, app.prefs.config)
                if (msg.optBoolean("restart")) Push.restart(app) else Push.start(app)
                reply(true)
            }
            "logout" -> { Push.logout(app); reply(true) }
            "quiet" -> { Push.quiet = msg.optBoolean("on"); reply(true) }
            "ongoing" -> {
                // Null when no push service runs; then nothing happens and the reply is false.
                val push = Push.instance
                if (msg.optBoolean("end")) push?.ongoingEnd()
                else push?.ongoing(msg.optString("name"), msg.optString("face"), msg.optLong("since"))
                reply(push != null)
            }
            "call" -> reply(Push.call)
            "node" -> node(msg, ::reply)
            "permissions" -> { app.requestPermissions(RadioLinks.permissions(), 1); reply(RadioLinks.permitted(app)) }
        }
    }

    /**
     * Runs on the pool through later. Actions whose call returns nothing are answered true so the
     * page gets a value; an unknown action gives null, sent as JSON null.
     */
    private fun disk(msg: JSONObject): Any? {
        val name = msg.optString("name")
        return when (msg.optString("action")) {
            "read" -> app.disk.read(name)
            "write" -> app.disk.write(name, msg.optString("text"))
            "drop" -> app.disk.drop(name)
            "list" -> app.disk.list(msg.optString("prefix"))
            "stat" -> app.disk.stat()
            "wipe" -> { app.disk.wipe(); true }
            "keep" -> { app.disk.keep(msg.optJSONObject("groups")); true }
            "warm" -> { app.disk.warm(); true }
            else -> null
        }
    }

    private fun mirror(msg: JSONObject): Any? {
        // Without a kept live origin no action runs and the reply is null. prefs.live is set once
        // MainActivity has picked a host.
        val origin = app.prefs.live ?: return null
        return when (msg.optString("action")) {
            "assets" -> { app.mirror.assets(origin, msg.optJSONObject("manifest")); true }
            "drop" -> { app.mirror.drop(origin, msg.optJSONArray("prefixes")); true }
            "forget" -> { app.mirror.forget(); true }
            "stamp" -> app.mirror.stamp(origin)
            else -> null
        }
    }

    // A stored video (an item of the file store): crop opens VideoCrop and replies the quad and the
    // kept span, or null when cancelled; export writes the clip and its poster and replies both as items.
    private fun video(msg: JSONObject, reply: (Any?) -> Unit) {
        // An item with no url, a url outside the store's host and path, or a missing file ends at
        // once with a null reply.
        val source = app.store.file(Uri.parse(msg.optJSONObject("item")?.optString("url") ?: "")) ?: return reply(null)
        val video = Uri.fromFile(source)
        when (msg.optString("action")) {
            "crop" -> work.execute {
                // uCrop crops an image: the video's first frame stands for it until the trim shows others.
                val still = File.createTempFile("crop", ".jpg", app.cacheDir)
                val r = MediaMetadataRetriever()
                // If reading the video fails, the frame size becomes 0 to 0 and the still may be
                // left empty; the crop screen is launched anyway.
                val (w, h) = runCatching {
                    r.setDataSource(app, video)
                    // Encodes the first frame as a JPEG at quality 90 into the temp still that
                    // uCrop takes as its input.
                    VideoExport.frame(r, 0, Int.MAX_VALUE)?.let { b -> still.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
                    VideoExport.upright(r)
                }.getOrDefault(0 to 0)
                // Released after success or failure alike; a failing release is ignored.
                runCatching { r.release() }
                // The span from the message caps the kept span; without one, Long.MAX_VALUE leaves
                // it open.
                val crop = Intent(app, VideoCrop::class.java).putExtra(VideoCrop.EXTRA_VIDEO, video)
                    .putExtra(VideoCrop.EXTRA_FRAME_W, w).putExtra(VideoCrop.EXTRA_FRAME_H, h)
                    .putExtra(VideoCrop.EXTRA_MAX_SPAN, msg.optLong("span", Long.MAX_VALUE))
                    .putExtra(UCropActivity.EXTRA_INPUT_URI, Uri.fromFile(still))
                    .putExtra(UCropActivity.EXTRA_OUTPUT_URI, Uri.fromFile(File(app.cacheDir, "cropped.jpg")))
                // The launch goes through MainActivity's single pending callback on the UI thread,
                // and the reply is sent from that callback.
                app.runOnUiThread {
                    app.launch(crop) { result ->
                        still.delete()
                        // Any result code other than RESULT_OK counts as cancelled.
                        val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK }
                        val quad = data?.getFloatArrayExtra(VideoCrop.RESULT_QUAD) ?: return@launch reply(null)
                        reply(JSONObject().put("quad", JSONArray(quad.map { it.toDouble() }))
                            .put("start", data.getLongExtra(VideoCrop.RESULT_START, 0)).put("end", data.getLongExtra(VideoCrop.RESULT_END, 0)))
                    }
                }
            }
            "export" -> {
                val q = msg.optJSONArray("quad")
                // Exactly six floats are read. A missing array or entry gives NaN, which the next
                // check turns into a null reply, so a quad of five entries fails.
                val quad = FloatArray(6) { q?.optDouble(it)?.toFloat() ?: Float.NaN }
                if (quad.any { it.isNaN() }) return reply(null)
                val out = File.createTempFile("export", ".mp4", app.cacheDir)
                val poster = File.createTempFile("poster", ".jpg", app.cacheDir)
                VideoExport.run(app, video, quad, msg.optLong("start"), msg.optLong("end"), msg.optInt("square"),
                    msg.optInt("side", 1280), out, poster) { ok ->
                    work.execute {
                        // register copies each temp file into the store, so the temp files can be
                        // deleted once the reply is built; it runs on the pool because it copies.
                        reply(if (!ok) null else JSONObject().put("video", app.store.register(Uri.fromFile(out)))
                            .put("poster", app.store.register(Uri.fromFile(poster))))
                        out.delete()
                        poster.delete()
                    }
                }
            }
            else -> reply(null)
        }
    }

    // A node message, answered by the running node of its pin as the bound service answers, less the
    // admission that only other apps need; a prompt asks the user.
    private fun node(msg: JSONObject, reply: (Any?) -> Unit) {
        val what = msg.optInt("what")
        // The body is turned from org.json text into J's plain values. A missing body is read as
        // "null", and text J cannot parse also becomes null.
        val body = runCatching { J.parse(msg.opt("body")?.toString() ?: "null") }.getOrNull()
        // A prompt is answered by the user, not by a node, so it needs no running node; the reply
        // comes once the user picks now or later.
        if (what == psnpn1117r2_Table_Ż_2__prompt) {
            psnpn1117r2_I_d__Out_of_Sync.ask(app, msg.optString("title"), msg.optString("text"),
                msg.optString("now"), msg.optString("later")) { now -> reply(JSONObject().put("now", now)) }
            return
        }
        work.execute {
            // Only the node of the same pin counts, and only while it runs; otherwise every
            // request gets a null result.
            val node = Push.instance?.node?.takeIf { it.pin == msg.optString("pin") && it.running }
            val result: Any? = if (node == null) null else when (what) {
                psnpn1117r2_Table_Ż_2__get -> node.state()
                psnpn1117r2_Table_Ż_2__set -> node.set(body)
                psnpn1117r2_u17b_d__Bound_Service.Proof -> node.keyProof()
                in psnpn1117r2_Table_Ż_2__status..psnpn1117r2_Table_Ż_2__rulings, psnpn1117r2_Table_Ż_2__relay -> node.ask(what, body)
                else -> null
            }
            // Turns J's values back into org.json values, so the reply's result nests as an object
            // or array instead of as a string.
            reply(JSONTokener(J.stringify(result)).nextValue())
        }
    }

    // Hands an event to the page, on the UI thread as the proxy wants.
    fun emit(json: JSONObject) = post(json.toString())

    private fun post(text: String) {
        // With no proxy, it checks again under the lock: if onPostMessage set the proxy in the
        // meantime, the text is sent, otherwise it is queued and post returns. This double check
        // pairs with the flush in onPostMessage.
        val port = proxy ?: synchronized(early) { proxy ?: run { early.add(text); return } }
        // A failing postMessage is dropped without trace.
        app.runOnUiThread { runCatching { port.postMessage(text) } }
    }

    // Lets the user pick images or videos in another app; the picks come back as the store's items.
    fun camapp(done: (JSONArray) -> Unit) {
        // Opens the system's content picker for any openable file, narrowed to images and videos,
        // with several picks allowed.
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        app.tryLaunch(pick) { result ->
            val data = result.data ?: return@tryLaunch done(JSONArray())
            // Several picks come in clipData and a single one in data; with neither, the list is
            // empty.
            val uris = data.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } } ?: listOfNotNull(data.data)
            work.execute {
                val items = JSONArray()
                // A pick that fails to copy is skipped, so the array can be shorter than the
                // number of picks.
                for (uri in uris) runCatching { items.put(app.store.register(uri)) }
                // done always runs on the UI thread.
                app.runOnUiThread { done(items) }
            }
        }
    }
}
