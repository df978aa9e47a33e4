package pr.com.prono.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that keeps its own authenticated socket while the user is linked and
 * turns incoming messages, notices, sync updates and call offers into notifications via Notify.
 */
class Push : Service() {

    private lateinit var prefs: Prefs

    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var socket: Socket? = null

    @Volatile private var authed = false
    private val signal = object : NodeDevice.Signal {
        override val ready: Boolean get() = authed && socket?.connected() == true
        override fun emit(name: String, data: Map<String, Any?>): Boolean {
            val s = socket ?: return false
            if (!ready) return false
            return runCatching { s.emit(name, JSONObject(J.stringify(data))); true }
                .getOrDefault(false)
        }
    }
    @Volatile var node: NodeDevice? = null
        private set
    private var nodeOn = false

    /**
     * Insertion order (accessOrder false), so once a 257th id is added the oldest-added one is
     * dropped; a repeated id does not move up, and only the last 256 distinct ids are remembered.
     */
    private val shown = object : LinkedHashMap<String, Boolean>(256, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > 256
    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        val config = prefs.config
        Notify.channels(this, config)
        ServiceCompat.startForeground(this, 1, Notify.service(this, config), TYPES)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (prefs.config == null || prefs.live == null) { stopSelf(); return START_NOT_STICKY }
        // Repeated start commands reuse the existing socket instead of opening another.
        if (socket == null) connect()
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        node?.stop(); node = null
        // Listeners are removed before disconnecting so the disconnect does not run handlers on a
        // service being torn down.
        socket?.off(); socket?.disconnect(); socket = null
        work.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Maps a ws:/wss: URL onto its http:/https: form. */
    private fun httpBase(url: String): String {
        val secure = Regex("^wss:", RegexOption.IGNORE_CASE).replaceFirst(url, "https:")
        return Regex("^ws:", RegexOption.IGNORE_CASE).replaceFirst(secure, "http:")
    }

    private fun connect() {
        val cfg = prefs.config ?: return
        val live = prefs.live ?: return
        // A non-empty "ws" in the config wins over the live address.
        val base = httpBase(cfg.optString("ws").ifEmpty { live })
        // Only connect to a host listed among the app's allowed origins.
        val uri = runCatching { URI.create(base) }.getOrNull() ?: return
        val origin = "${uri.scheme?.lowercase()}://${uri.host?.lowercase()}"
        if (origin !in Net(this).getOrigins().map { it.lowercase() }) return
        // Every listener body runs on the work thread, not the socket's; a throw in a
        // handler is swallowed there so it cannot disturb the socket.
        fun on(ev: String, handler: (Array<Any?>) -> Unit) {
            // The outer runCatching absorbs the rejection from execute after shutdownNow in
            // onDestroy.
            socket?.on(ev) { a -> runCatching { work.execute { runCatching { handler(a) } } } }
        }
        val opts = IO.Options.builder()
            .setPath("/socket.io/")
            .setTransports(arrayOf("websocket"))
            .setReconnection(true)
            .setReconnectionDelay(2_000)
            .setReconnectionDelayMax(60_000)
            .setAuth(mapOf("push" to "1"))
            // The session cookie and origin ride the upgrade request.
            .setExtraHeaders(mapOf(
                "Cookie" to listOf(Web.cookie(live)),
                "Origin" to listOf(live)))
            .build()
        val s = IO.socket(URI.create(base), opts)
        socket = s
        // app_version goes out on the raw socket because signal.emit refuses until authed is true.
        on("auth_ok") { s.emit("app_version", 45); authed = true; node()?.onSignal("up", null) }
        // Registered directly, not through on(), so authed drops on the socket's own thread and
        // ready turns false without waiting behind queued work.
        s.on("disconnect") { authed = false }
        // Mesh signalling relayed by the server is handed to the node, if one runs.
        on("mesh_signal") { a -> (a.firstOrNull() as? JSONObject)?.let { node?.onSignal("mesh_signal", J.obj(J.parse(it.toString()))) } }
        // Unlike mesh_signal, a missing or non-object payload is still delivered, as null.
        on("mesh_near") { a -> node?.let { n -> (a.firstOrNull() as? JSONObject).let { n.onSignal("mesh_near", it?.let { p -> J.obj(J.parse(p.toString())) }) } } }
        on("auth_error") { stopSelf() }
        on("force_logout") { logout(this) }
        on("message_received") { a -> (a.firstOrNull() as? JSONObject)?.let { message(it) } }
        on("notification_new") { a -> (a.firstOrNull() as? JSONObject)?.let { notice(it) } }
        on("sync") { a -> (a.firstOrNull() as? JSONObject)?.let { sync(it) } }
        on("group_update_required") { rejoin() }
        on("call_offer") { a -> (a.firstOrNull() as? JSONObject)?.let { offer(it) } }
        on("call_ice") { a -> (a.firstOrNull() as? JSONObject)?.let { ice(it) } }
        on("call_cancel") { a -> endCall(a.firstOrNull() as? JSONObject) }
        on("call_end") { a -> endCall(a.firstOrNull() as? JSONObject) }
        on("call_handled") { endCall(null) }
        on("app_update") { a -> (a.firstOrNull() as? JSONObject)?.let { Updater.update(this, it.optInt("code")) } }
        s.connect()
        // The mesh node is started on the work thread, independently of the socket handshake.
        nodeOn = true
        work.execute { runCatching { node() } }
    }

    private fun settings(cfg: JSONObject): JSONObject =
        cfg.optJSONObject("settings") ?: JSONObject()

    /** Returns the mesh node for the configured pin, replacing one made for another pin. */
    @Synchronized
    private fun node(): NodeDevice? {
        val pin = prefs.config?.optString("pin") ?: ""
        // A node for another pin is stopped first, so if the new pin is invalid no node remains.
        node?.let { if (it.pin == pin) return it; it.stop(); node = null }
        if (!nodeOn || !psnpn1117r2_Table_Ú_1__pin(pin)) return null
        return NodeDevice(this, pin, signal) { ch, v ->
            Bridge.node(pin, ch, v)
            psnpn1117r2_u17b_d__Bound_Service.push(pin, ch, v)
        }.let {
            // A failed or throwing start leaves node unset, so the next call tries again.
            if (!runCatching { it.start() }.getOrDefault(false)) return null
            node = it
            // Publish the node's current state right away.
            Bridge.node(pin, psnpn1117r2_Table_Ż_2__node, it.state())
            it
        }
    }

    fun message(msg: JSONObject) {
        // A message id already shown is skipped.
        val min = msg.optString("min")
        if (min.isNotEmpty()) {
            synchronized(shown) {
                // put returns the earlier value, so a non-null result means this id was seen
                // before. Messages without "min" are never de-duplicated.
                if (shown.put(min, true) != null) return
            }
        }
        msg.optJSONObject("sender")?.let { Prefs.remember(this, it.optString("pin"), it.optString("name")) }
        // Quiet mode only suppresses the notification; the id is already recorded above, so the
        // same message is not shown later either.
        if (quiet) return
        val cfg = prefs.config ?: return
        val tid = msg.optString("talk_id").ifEmpty { msg.optString("chatId") }
        // A null or zero system_type passes; any other value is never notified.
        if (msg.has("system_type") && !msg.isNull("system_type") && msg.optInt("system_type") != 0) return
        // Own message from another device: clear the chat's notification instead of notifying.
        val sender = msg.optJSONObject("sender")
        if (sender != null && sender.optString("pin") == cfg.optString("pin")) {
            Notify.clear(this, tid)
            return
        }
        val s = settings(cfg)
        val muted = s.optBoolean("global_mute") || s.optBoolean("mute_message") || Prefs.muted(cfg).contains(tid)
        Notify.message(this, cfg, prefs.live, msg, muted)
    }

    private fun notice(data: JSONObject) {
        if (quiet) return
        val cfg = prefs.config ?: return
        val s = settings(cfg)
        val key = when (data.optString("type")) {
            "FRIEND_ACCEPT", "FRIEND_REMOVE" -> "mute_friend_change"
            "MENTION" -> "mention_mute_prompt"
            else -> "mute_friend"
        }
        Notify.notice(this, cfg, data, s.optBoolean("global_mute") || s.optBoolean(key))
    }

    /** Merges settings and mute changes into the stored config, clears read chats and
     *  rejoins when a DM is created. */
    private fun sync(p: JSONObject) {
        val d = p.optJSONObject("data") ?: JSONObject()
        when (p.optString("action")) {
            "SETTINGS" -> prefs.update { it.put("settings", d.optJSONObject("settings") ?: JSONObject()) }
            "TALK_PREFS" -> prefs.update { it.put("muted", d.optJSONArray("muted") ?: JSONArray()) }
            "READ" -> if (d.optInt("unread") <= 0) Notify.clear(this, d.optString("talk_id"))
            "TALK_PREF" -> prefs.update {
                val tid = d.optString("talk_id")
                val set = Prefs.muted(it).toMutableSet()
                // Adding an already-muted chat or removing an unmuted one leaves the set
                // unchanged.
                if (d.optBoolean("muted")) set.add(tid) else set.remove(tid)
                it.put("muted", JSONArray(set.toList()))
            }
            "DM_CREATED" -> rejoin()
        }
    }

    // Asks the server to rejoin rooms, at most once every five seconds.
    private var rejoinAt = 0L
    private fun rejoin() {
        val t = System.currentTimeMillis()
        // rejoinAt starts at 0, so the first request always goes out; one 3 seconds after a sent
        // one is dropped, not deferred.
        if (t - rejoinAt < 5_000) return
        rejoinAt = t
        socket?.emit("push_rejoin")
    }

    private fun offer(d: JSONObject) {
        val from = d.optString("from")
        if (from.isEmpty()) return
        if (quiet) return
        val cfg = prefs.config ?: return
        // The offer is kept until the call is handled; ICE candidates are appended meanwhile.
        call = JSONObject().put("from", from).put("offer", d.opt("offer")).put("ice", JSONArray())
        val s = settings(cfg)
        Notify.call(this, cfg, prefs.live, from, d.optInt("gender", -1), s.optBoolean("global_mute") || s.optBoolean("mute_call"))
    }

    private fun ice(d: JSONObject) {
        val c = call ?: return
        // Candidates are kept only while a call is pending and only from its caller.
        if (c.optString("from") == d.optString("from")) c.optJSONArray("ice")?.put(d.opt("candidate"))
    }

    private fun endCall(d: JSONObject?) {
        val c = call ?: return
        // A payload from another caller is ignored; null ends the pending call regardless of
        // sender.
        if (d != null && c.optString("from") != d.optString("from")) return
        call = null
        Notify.endCall(this)
    }

    /** Generation counter so a notification still being built can't be shown
     *  after the call ended. */
    private var callGen = 0
    private var inCall = false

    /** Builds the ongoing call notification off the main thread, then switches the
     *  foreground notification to it on the main thread unless the call has ended since. */
    fun ongoing(name: String, face: String, since: Long) {
        val cfg = prefs.config ?: return
        val live = prefs.live
        val gen = ++callGen
        work.execute {
            val n = runCatching { Notify.ongoing(this, cfg, live, name, face, since) }.getOrNull() ?: return@execute
            main.post {
                if (gen != callGen) return@post  // call ended while we were building
                runCatching {
                    // 656: the base types plus microphone.
                    ServiceCompat.startForeground(this, 2, n, 656)
                    inCall = true
                }
            }
        }
    }

    /** Drops the ongoing call notification; the service notification returns to the
     *  foreground only if the call one had been shown. */
    fun ongoingEnd() {
        // Any notification still being built sees a changed generation and is discarded.
        callGen++
        if (inCall) {
            inCall = false
            runCatching {
                ServiceCompat.startForeground(this, 1, Notify.service(this, prefs.config), TYPES)
            }
        }
        Notify.endOngoing(this)
    }

    fun decline(from: String) {
        val s = socket ?: return
        s.emit("call_reject", JSONObject().put("to", from))
        s.emit("call_handled")
        // The pending call is cleared only if it came from the declined caller; its notification
        // is always ended.
        if (call?.optString("from") == from) call = null
        Notify.endCall(this)
    }

    companion object {
        // Foreground service types: connected device and remote messaging.
        const val TYPES = 528

        /** Starts the service only when a config and a live address are stored;
         *  a refused start is ignored. */
        fun start(ctx: Context) {
            val p = Prefs(ctx)
            if (p.config == null || p.live == null) return
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, Push::class.java)) }
        }

        /** Stops the running service and starts it again. */
        fun restart(ctx: Context) {
            ctx.stopService(Intent(ctx, Push::class.java))
            start(ctx)
        }

        /** Clears stored data and the pending call, and stops the service. */
        fun logout(ctx: Context) {
            Prefs(ctx).clear()
            call = null
            ctx.stopService(Intent(ctx, Push::class.java))
        }

        @Volatile var instance: Push? = null
        @Volatile var quiet = false
        /** The pending incoming call offer, or null. */
        @Volatile var call: JSONObject? = null
    }
}
