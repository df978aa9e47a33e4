package pr.com.prono.android

import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The bridge to msquic: connections, streams and the callbacks that come from the native side. */
object psnpn1117r2_quic {

    @Volatile private var ready = false
    private val links = ConcurrentHashMap<Long, PeerLink>()
    private val accepts = ConcurrentHashMap<Long, (Long) -> PeerLink>()

    /** A connection's state: calls in flight, whether it is shut down (`shut`), whether its handle is
     *  closed (`done`), its live streams and the ended ones still to be closed on the native side. */
    private class Held {
        var uses = 0
        var shut = false
        var done = false
        val live = HashSet<Long>()
        val ended = ArrayList<Long>()
    }
    private val held = ConcurrentHashMap<Long, Held>()
    /** One thread that closes streams and connections outside msquic's callbacks, one after another. */
    private val closer = Executors.newSingleThreadExecutor()

    /** The process's own throwaway certificate, DER; empty if loading failed. */
    @Volatile var ownCertDer: ByteArray = ByteArray(0); private set

    fun load(): Boolean = synchronized(this) {
        // ready becomes true only if every step succeeds. Otherwise it stays false, and a later
        // call runs the whole sequence again.
        if (!ready) ready = runCatching {
            System.loadLibrary("msquic")
            System.loadLibrary("psnpn1117r2_quic")
            val id = psnpn1117r2_u17b_b__Peer_Proof.throwaway()      // throwaway identity
            ownCertDer = id.certDer
            open(id.pkcs12)
        }.getOrDefault(false)
        ready
    }

    /** Runs [f] with the connection marked in use; returns [none] if it is unknown or shut down. */
    private fun <T> use(conn: Long, none: T, f: (Held) -> T): T {
        val h = held[conn] ?: return none
        // The shut check and the increment happen under one lock, so drain cannot close the handle
        // while this call is using it. The decrement and reap in finally let the last caller queue
        // the pending drain.
        synchronized(h) { if (h.shut) return none; h.uses++ }
        return try { f(h) } finally {
            synchronized(h) { h.uses-- }
            reap(conn, h)
        }
    }

    /** Queues the drain when no call uses it and streams have ended, or it is shut down and its handle is open. */
    private fun reap(conn: Long, h: Held) {
        // Drains only when no call is in flight. done keeps the handle from being queued for close
        // a second time.
        val go = synchronized(h) { h.uses == 0 && (h.ended.isNotEmpty() || (h.shut && !h.done)) }
        if (go) closer.execute { drain(conn, h) }
    }

    /** Closes the ended streams and, if the connection is shut down, its handle too. */
    private fun drain(conn: Long, h: Held) {
        val stale: List<Long>
        val closing: Boolean
        synchronized(h) {
            if (h.uses > 0) return               // a call took it just now; the one that leaves calls reap again
            stale = h.ended.toList(); h.ended.clear()
            closing = h.shut && !h.done
            if (closing) h.done = true            // set before the close so it is not closed twice
        }
        for (s in stale) closeStream(s)
        // Removed from held first, so a new call finds nothing instead of a handle being closed.
        if (closing) { held.remove(conn); close(conn) }
    }

    /** Opens a stream on [conn]; returns 0 if it is unknown, shut down, or msquic does not open one. */
    fun openStreamOn(conn: Long, uni: Boolean): Long {
        val h = held[conn] ?: return 0L
        synchronized(h) { if (h.shut) return 0L; h.uses++ }
        var s = 0L
        try {
            s = openStream(conn, uni)
            // The stream may already have been reported closed by the native side before
            // openStream returned; in that case it stays only in ended, so it is never marked live
            // after its close.
            if (s != 0L) synchronized(h) { if (s !in h.ended) h.live.add(s) }
        } finally {
            synchronized(h) { h.uses-- }
            reap(conn, h)
        }
        return s
    }

    /** Sends [data] on [stream] only while it is still live on [conn]. */
    fun sendOn(conn: Long, stream: Long, data: ByteArray, fin: Boolean): Boolean {
        val h = held[conn] ?: return false
        synchronized(h) { if (h.shut) return false; h.uses++ }
        try {
            // Only streams in live are sent on. Unknown streams, and streams already moved to
            // ended for closing, return false without reaching the native side.
            val live = synchronized(h) { stream in h.live }
            return live && send(stream, data, fin)
        } finally {
            synchronized(h) { h.uses-- }
            reap(conn, h)
        }
    }

    fun shutdownOf(conn: Long) {
        val h = held[conn] ?: return
        synchronized(h) { if (h.shut) return; h.uses++ }
        try { shutdown(conn) } finally {
            synchronized(h) { h.uses-- }
            reap(conn, h)
        }
    }

    fun remoteOf(conn: Long): String {
        val h = held[conn] ?: return "?"
        synchronized(h) { if (h.shut) return "?"; h.uses++ }
        try { return remote(conn) } finally {
            synchronized(h) { h.uses-- }
            reap(conn, h)
        }
    }

    /** Listens on [port] and builds each incoming connection's bridge with [accept]. */
    fun listenOn(port: Int, accept: (Long) -> PeerLink): Long {
        val l = listen(port); if (l == 0L) error("listen")
        accepts[l] = accept; return l
    }

    fun stopListening(l: Long) { closeListener(l); accepts.remove(l) }

    /** Connects to [to] (local :[localPort]) and builds the bridge with [make]. */
    fun dial(to: InetSocketAddress, localPort: Int, make: (Long) -> PeerLink): PeerLink {
        val c = connection(); if (c == 0L) error("connection")
        // A throwing make leaves no bridge, so the new handle is closed.
        val p = runCatching { make(c) }.getOrElse { close(c); throw it }
        // Both maps are filled before start, so native callbacks arriving after the connection
        // starts find its state and bridge.
        held[c] = Held(); links[c] = p
        if (!start(c, to.address.hostAddress ?: error("host"), to.port, localPort)) {
            links.remove(c); held.remove(c); close(c); error("start")   // no bridge stays registered
        }
        return p
    }

    // --- native → Kotlin (the native side calls these by name) -----------------
    @JvmStatic fun onAccept(listener: Long, conn: Long): Boolean {
        val a = accepts[listener] ?: return false
        // The state exists before a runs, so the bridge being built can already open streams on
        // conn.
        held[conn] = Held()
        var ok = false
        // If a throws, false goes back to the native side and the state is removed.
        try { links[conn] = a(conn); ok = true } catch (t: Throwable) { }
        if (!ok) held.remove(conn)
        return ok
    }
    /** A refused connection: removed and marked closed, so the drain does not close it. */
    @JvmStatic fun onRejected(conn: Long) {
        held.remove(conn)?.let { synchronized(it) { it.shut = true; it.done = true } }
        links.remove(conn)?.onClosed()
    }
    @JvmStatic fun onConnected(conn: Long) { links[conn]?.onConnected() }
    @JvmStatic fun onClosed(conn: Long) {
        val h = held[conn]
        // After shut is set, new calls return their empty value. The handle is closed by the drain
        // once the last use ends.
        h?.let { synchronized(it) { it.shut = true } }
        links.remove(conn)?.onClosed()
        h?.let { reap(conn, it) }
    }
    @JvmStatic fun onStream(conn: Long, stream: Long, uni: Boolean) {
        held[conn]?.let { synchronized(it) { it.live.add(stream) } }
        links[conn]?.onStream(stream, uni)
    }
    @JvmStatic fun onCert(conn: Long, der: ByteArray) { links[conn]?.onPeerCert(der) }
    @JvmStatic @Throws(IOException::class) fun onData(conn: Long, stream: Long, data: ByteArray) { links[conn]?.onData(stream, data) }
    @JvmStatic fun onFin(conn: Long, stream: Long) { links[conn]?.onFin(stream) }
    @JvmStatic fun onStreamClosed(conn: Long, stream: Long) {
        // The bridge hears of the close before the stream is queued for closeStream.
        links[conn]?.onStreamClosed(stream)
        held[conn]?.let { h ->
            // no longer live; it moves to `ended` so the drain closes it
            synchronized(h) { h.live.remove(stream); h.ended.add(stream) }
            reap(conn, h)
        }
    }

    // --- Kotlin → native -----------------
    @JvmStatic private external fun open(pkcs12: ByteArray): Boolean
    @JvmStatic private external fun connection(): Long
    @JvmStatic private external fun start(conn: Long, peerHost: String, peerPort: Int, localPort: Int): Boolean
    @JvmStatic private external fun close(conn: Long)
    @JvmStatic private external fun listen(port: Int): Long
    @JvmStatic private external fun closeListener(l: Long)
    @JvmStatic private external fun openStream(conn: Long, uni: Boolean): Long
    @JvmStatic private external fun send(stream: Long, data: ByteArray, fin: Boolean): Boolean
    @JvmStatic private external fun closeStream(stream: Long)
    @JvmStatic private external fun shutdown(conn: Long)
    @JvmStatic private external fun remote(conn: Long): String
}
