/*
 * Runs one mesh node for a pin: opens the device key, loads saved settings and certificate state,
 * then keeps a store of carried packets and a set of peer links over LAN, radio and internet.
 * Packets and relayed messages come in through the on* callbacks that PeerLink calls. They are
 * stored, shown to the page through toPage and forwarded to peers that want their tag, while
 * handIn pushes held packets to the server and verified receipts drop them from the store. start
 * must run before any other call because it fills the lateinit fields; a minute-long beat thread,
 * a cached worker pool and two one-permit semaphores drive the background work, and settings,
 * want, link and the certificate pair are guarded by sync. Internet peers are met by swapping
 * STUN-mapped ports over the signal channel and then dialling or listening in timed rounds.
 */
package pr.com.prono.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.StatFs
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.floor

/**
 * ctx supplies the files folder and system services, signal carries mesh_signal offers between
 * nodes and its ready flag gates initiate, and toPage receives a numbered event with its body for
 * the page.
 */
class NodeDevice(
    private val ctx: Context,
    val pin: String,
    private val signal: Signal,
    private val toPage: (Int, Any) -> Unit,
) {
    /**
     * Length in milliseconds of one hole-punching round in attempt; with gap added, the second
     * round starts 32000 ms after the first.
     */
    private val round = 30000L
    private val gap = 2000L
    /**
     * Upper bound on meetings running at once from onSignal; further mesh_signal messages are
     * dropped while 16 are in progress.
     */
    private val maxMeetings = 16
    /**
     * Boolean settings that apply copies from a saved or incoming body; cap and order are checked
     * separately.
     */
    private val switches = listOf("carry", "lan", "radio", "internet")

    /**
     * Holds the settings file and the per-pin store folder; mkdirs runs at construction, before
     * start.
     */
    private val folder = File(ctx.filesDir, "pronal").apply { mkdirs() }
    /**
     * Lock for settings, want, link and the cert and certStatement pair.
     */
    private val sync = Any()
    /**
     * One permit each, so only one reachability pass and one hand-in loop run at a time; a caller
     * that fails tryAcquire returns at once.
     */
    private val checking = Semaphore(1)
    private val handing = Semaphore(1)
    private val work = Executors.newCachedThreadPool()
    /**
     * Live peer links keyed by peer address, filled in onProven.
     */
    private val links = ConcurrentHashMap<String, PeerLink>()
    /**
     * Meetings in progress, keyed by peer address or by lan: plus instance, so a second meeting
     * with the same peer is refused until the first one ends.
     */
    private val meetings = ConcurrentHashMap<String, Boolean>()
    /**
     * Our own mapped ports per target pin from initiate; meet reuses them when the answer arrives
     * within 120 s, and refresh prunes them after that.
     */
    private val pending = ConcurrentHashMap<String, Pending>()
    /**
     * tick time of the last offer per pin, limiting initiate to one offer a minute; refresh prunes
     * entries older than 10 minutes.
     */
    private val asked = ConcurrentHashMap<String, Long>()
    /**
     * Ids with the tick they were first seen: type:id for relays and r plus a hash for receipts.
     * After refresh prunes an entry at 10 minutes, a repeat of that id is handled again.
     */
    private val relayed = ConcurrentHashMap<String, Long>()
    private val clock = psnpn1117r2_I_ufa__Time_of_a_Node()
    /**
     * Set once by stop; the loops and workers check it before doing more.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Raised by each check call and cleared by the running pass, so requests that arrive during a
     * pass cause one more pass instead of a second worker.
     */
    private val again = AtomicBoolean(false)
    /**
     * linkedMapOf keeps insertion order, which write copies when it serialises the settings.
     */
    private val settings = linkedMapOf<String, Any?>()
    private lateinit var key: psnpn1117r2_Table_uda_1__Device_key
    private lateinit var point: ByteArray
    private lateinit var store: psnpn1117r2_Z_b__Carrying
    private lateinit var login: psnpn1117r2_ud9_a__The_Bearer_Token
    private lateinit var opener: psnpn1117r2_L__Prono_Android
    private var radio: RadioLinks? = null
    private var lan: psnpn1117r2_u17b_ufa__Links_on_One_Network? = null
    /**
     * True only when psnpn1117r2_quic.load succeeds in start; the LAN, radio and internet paths
     * check it before opening anything.
     */
    private var quic = false
    /**
     * Handle of the open LAN listener, 0 when none is open; lanPort is the port it was opened on.
     */
    private var lanListener = 0L
    private var lanPort = 0
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set true in start before radio and LAN work begin, and false in stop.
     */
    @Volatile
    var running = false
        private set

    /**
     * Accepted only when it is not pronal and its point equals this node's point; renew writes it
     * together with certStatement under sync.
     */
    @Volatile
    private var cert: psnpn1117r2_Table_ud9_1__Members_of_a_Certificate? = null

    @Volatile
    var certStatement: Any? = null
        private set

    /**
     * Count sent with each certificate request; loaded from and saved to login under rulings.
     */
    @Volatile
    private var rulings = 0

    /**
     * Result of the last reachability pass in check; only a change is pushed to the page.
     */
    @Volatile
    private var link = false

    /**
     * Last endpoint a peer reported, kept only when it parses as an endpoint.
     */
    @Volatile
    private var lastSeen: String? = null

    /**
     * Hex SHA-256 of the key point, 64 characters, set in start; its first 32 characters name this
     * node on the LAN.
     */
    @Volatile
    var address = ""
        private set

    /**
     * emit returns whether the message went out; meet gives up when it returns false.
     */
    interface Signal {
        fun emit(name: String, data: Map<String, Any?>): Boolean

        val ready: Boolean
    }

    fun sign(data: ByteArray): ByteArray = key.sign(data)

    fun now(): String = clock.now()

    /**
     * Monotonic milliseconds since boot, used for every age and deadline here, so changes to the
     * wall clock do not move timeouts.
     */
    private fun tick(): Long = SystemClock.elapsedRealtime()

    /**
     * Returns false when the pin fails psnpn1117r2_Table_Ú_1__pin or the device key does not open;
     * otherwise it sets up state, starts the network work and the beat thread, and returns true.
     */
    fun start(): Boolean {
        if (!psnpn1117r2_Table_Ú_1__pin(pin)) return false
        login = psnpn1117r2_ud9_a__The_Bearer_Token(ctx, folder, pin)
        val opened = psnpn1117r2_Table_uda_1__Device_key.open(pin) ?: return false
        key = opened
        point = opened.point
        address = Hex.of(Hex.sha256(point))
        // Defaults go in first, so apply below only overrides the values the saved file holds with
        // valid types.
        settings.putAll(
            J.o(
                "carry", true,
                "lan", true,
                "radio", false,
                "internet", true,
                "order", "mesh",
            ),
        )
        val kept = read()
        apply(kept?.get("settings"))
        // Restores state kept by login from earlier runs: rulings, the online keys, the list, the
        // admitted body and the clock anchor.
        rulings = J.num(login.kept("rulings"))?.toInt() ?: 0
        psnpn1117r2_ud9_ufa__The_Certificate.online(login.kept("online"))
        psnpn1117r2_ud9_ufa__The_Certificate.takeList(login.kept("list"))
        psnpn1117r2_ud9_ufa__The_Certificate.takeAdmitted(login.kept("admitted"))
        clock.restore(login.kept("anchor"))
        // A saved certificate is reused only if it is not pronal and was issued for this key's
        // point; otherwise cert stays null and the first refresh asks for one.
        val statement = login.kept("cert")
        val record = psnpn1117r2_ud9_ufa__The_Certificate.certificate(statement)
        if (record != null && !record.pronal && Hex.same(record.point, point)) {
            cert = record
            certStatement = statement
        }
        store = psnpn1117r2_Z_b__Carrying(File(folder, pin))
        opener = psnpn1117r2_L__Prono_Android(ctx, pin, login)
        // Writes the merged settings back, so a missing or partial file is completed on the first
        // start.
        write()
        quic = psnpn1117r2_quic.load()
        // LAN discovery reports each found instance to onLanFound.
        lan = psnpn1117r2_u17b_ufa__Links_on_One_Network(ctx) { instance, remote -> onLanFound(instance, remote) }
        running = true
        // The radio object exists even when radio is off, so set can start it later; it starts now
        // only when QUIC loaded and radio is on.
        radio = RadioLinks(ctx, this)
        if (quic && on("radio")) radio?.start()
        startLan()
        // A default-network change of any kind reruns the reachability check and restarts LAN and
        // radio; if registering fails, netCallback stays null, so stop skips unregistering.
        val manager = ctx.getSystemService(ConnectivityManager::class.java)
        val callback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = changed()

                override fun onLinkPropertiesChanged(
                    network: Network,
                    properties: LinkProperties,
                ) = changed()

                override fun onLost(network: Network) = changed()
            }
        try {
            manager.registerDefaultNetworkCallback(callback)
            netCallback = callback
        } catch (error: Throwable) {
        }
        // First reachability pass; it runs on a worker after a 1500 ms delay.
        check()
        // Refreshes the certificate, beacon and hand-ins once a minute until stopped.
        val beater =
            Thread {
                while (!stopped.get()) {
                    try {
                        refresh()
                    } catch (error: Throwable) {
                    }
                    try {
                        Thread.sleep(60000)
                    } catch (error: Throwable) {
                    }
                }
            }
        // A daemon thread does not keep the process alive; the loop exits at its next wake after
        // stop.
        beater.isDaemon = true
        beater.start()
        return true
    }

    /**
     * Called from the connectivity callbacks for every available, changed or lost network.
     */
    private fun changed() {
        check()
        startLan()
        if (quic && on("radio")) radio?.start()
    }

    /**
     * A link that exists but is not alive counts as not linked.
     */
    fun linked(addr: String): Boolean = links[addr]?.alive ?: false

    /**
     * Signs a key_proof holding this key's point and the current time; renew builds the same proof
     * inline for its certificate request.
     */
    fun keyProof(): Any? {
        val reply =
            Hex.utf8(
                J.stringify(
                    J.o(
                        "kind", "key_proof",
                        "key", Hex.b64(point),
                        "big_date", now(),
                    ),
                ),
            )
        return psnpn1117r2_signed(reply, sign(reply))
    }

    fun owns(p: ByteArray?): Boolean = Hex.same(p, point)

    /**
     * compareAndSet lets stop run only once; later calls return at once. Peers are shut before the
     * pool, and pool shutdown refuses new tasks while letting submitted ones finish.
     */
    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        running = false
        netCallback?.let {
            try {
                ctx.getSystemService(ConnectivityManager::class.java)
                    .unregisterNetworkCallback(it)
            } catch (error: Throwable) {
            }
        }
        lan?.stop()
        radio?.stop()
        if (lanListener != 0L) {
            try {
                psnpn1117r2_quic.stopListening(lanListener)
            } catch (error: Throwable) {
            }
        }
        lanListener = 0L
        for (peer in links.values) peer.shutdown()
        work.shutdown()
    }

    /**
     * Runs once a minute on the beat thread: takes beacon data and the admitted body from the
     * server, renews the certificate when due, hands in held packets, trims the store to cap and
     * ages out the id maps.
     */
    private fun refresh() {
        // Each beacon part is saved only when the certificate or the clock accepted it, so a
        // rejected value never replaces a kept one.
        login.beacon()?.let { beacon ->
            if (psnpn1117r2_ud9_ufa__The_Certificate.online(J.get(beacon, "online")) != null) {
                login.keep("online", J.get(beacon, "online"))
            }
            if (psnpn1117r2_ud9_ufa__The_Certificate.takeList(J.get(beacon, "list"))) {
                login.keep("list", J.get(beacon, "list"))
            }
            if (clock.take(J.get(beacon, "beacon"))) {
                login.keep("anchor", clock.save())
            }
        }
        login.admitted()?.let { body ->
            if (psnpn1117r2_ud9_ufa__The_Certificate.takeAdmitted(body)) onAdmitted()
        }
        val today = now()
        val record = cert
        if (record != null) {
            // Renews when less than a day is left on the certificate.
            val days = psued1103r1.psí1103r1_diff(today, record.until)
            // A null diff also renews. With one hour left the diff is 3600, which is under 86400,
            // so a new certificate is requested.
            if (days == null || days < 86400) renew()
        } else {
            renew()
        }
        handIn()
        // Trims held packets to the current cap; with carry off, cap is 0.
        store.keep(cap(), today)
        val at = tick()
        // Offers older than 2 minutes are dropped here, and asked and relayed entries after 10
        // minutes.
        pending.entries.removeIf { at - it.value.at > 120000 }
        asked.entries.removeIf { at - it.value > 600000 }
        relayed.entries.removeIf { at - it.value > 600000 }
    }

    /**
     * Asks the server for a certificate with a fresh signed key_proof and the current rulings
     * count. The answer is kept only if it parses, is not pronal and names this key's point; a
     * null at any step leaves the old certificate in place.
     */
    private fun renew() {
        val keyName = Hex.b64(point)
        val reply =
            Hex.utf8(
                J.stringify(
                    J.o(
                        "kind", "key_proof",
                        "key", keyName,
                        "big_date", now(),
                    ),
                ),
            )
        val body =
            login.certificate(
                keyName,
                J.stringify(psnpn1117r2_signed(reply, sign(reply))),
                rulings,
            ) ?: return
        val signed = J.get(body, "certificate") ?: return
        // The statement joins the signed part and the signature with the online body, so start can
        // check it again from login's store.
        val statement =
            J.o(
                "signed", J.get(signed, "signed"),
                "sig", J.get(signed, "sig"),
                "online", J.get(body, "online"),
            )
        val record = psnpn1117r2_ud9_ufa__The_Certificate.certificate(statement) ?: return
        if (!record.pronal && Hex.same(record.point, point)) {
            synchronized(sync) {
                cert = record
                certStatement = statement
            }
            login.keep("cert", statement)
        }
    }

    /**
     * A null or negative number leaves the count unchanged.
     */
    fun setRulings(n: Long?) {
        if (n != null && n >= 0) {
            rulings = n.toInt()
            login.keep("rulings", rulings.toLong())
        }
    }

    /**
     * Returns 0 when StatFs fails, which makes cap fall back to what the store already holds.
     */
    private fun free(): Long =
        try {
            StatFs(folder.path).availableBytes
        } catch (error: Throwable) {
            0
        }

    /**
     * Space the store may fill: free space plus what is already carried, lowered to the cap
     * setting. For example, 1000 free and 200 carried with cap 500 gives 500; with no cap it gives
     * 1200; with carry off it gives 0.
     */
    private fun cap(): Long =
        synchronized(sync) {
            if (settings["carry"] != true) return 0
            val available = free() + store.carried
            val ask = J.num(settings["cap"])
            if (ask == null) available else minOf(ask, available)
        }

    /**
     * Only a stored true counts; a missing key reads as off.
     */
    private fun on(name: String): Boolean = synchronized(sync) { settings[name] == true }

    /**
     * Settings file named after the pin, kept beside the store folder of the same pin.
     */
    private fun file(): File = File(folder, pin + ".v31np")

    fun stored(hash: String): ByteArray? = store.read(hash)

    fun storedReceipts(hash: String): List<Any?> = store.receipts(hash)

    /**
     * Returns null when the file is missing, its layout does not parse or any section fails.
     * Otherwise each section key maps to its parsed body, sliced out of the whole file by the
     * section's address and size.
     */
    private fun read(): Map<String, Any?>? {
        val archive = file()
        if (!archive.isFile) return null
        val parsed = try {
            psnpf1031r5_read(archive)
        } catch (error: Throwable) {
            null
        } ?: return null
        return try {
            val whole = archive.readBytes()
            val out = LinkedHashMap<String, Any?>()
            for (section in parsed) {
                val start = section.address.toInt()
                val end = (section.address + section.size).toInt()
                out[section.key] = J.parseBytes(whole.copyOfRange(start, end))
            }
            out
        } catch (error: Throwable) {
            null
        }
    }

    /**
     * Takes only values of the right type and range, and returns true only when a setting really
     * differs, so set writes nothing and restarts nothing for a no-op body.
     */
    private fun apply(body: Any?): Boolean {
        val map = body as? Map<*, *> ?: return false
        var changed = false
        synchronized(sync) {
            for (name in switches) {
                val value = map[name]
                if (value is Boolean && settings[name] != value) {
                    settings[name] = value
                    changed = true
                }
            }
            // A cap of 12.7 becomes 12; negative, NaN or infinite values are ignored and the old
            // cap stays.
            val limit = (map["cap"] as? Number)?.toDouble()?.let {
                if (it.isNaN() || it.isInfinite() || it < 0) null else floor(it).toLong()
            }
            if (limit != null && J.num(settings["cap"]) != limit) {
                settings["cap"] = limit
                changed = true
            }
            val order = map["order"]
            // order accepts only mesh or api1.
            if (
                (order == "mesh" || order == "api1") && settings["order"] != order
            ) {
                settings["order"] = order
                changed = true
            }
        }
        return changed
    }

    /**
     * Serialises both sections under sync, then writes outside the lock; write failures are
     * ignored.
     */
    private fun write() {
        val node: ByteArray
        val prefs: ByteArray
        synchronized(sync) {
            node = Hex.utf8(J.stringify(J.o("key", Hex.b64(point))))
            prefs = Hex.utf8(J.stringify(LinkedHashMap(settings)))
        }
        try {
            psnpf1031r5_B_a_i__Layout(
                file(),
                listOf(
                    WriteEntry("node", node.size.toLong()) { it.write(node) },
                    WriteEntry("settings", prefs.size.toLong()) { it.write(prefs) },
                ),
            )
        } catch (error: Throwable) {
        }
    }

    /**
     * free is read before taking the lock, so the file-system call does not hold sync. The
     * reported cap is the smaller of the setting and the free space: cap 5000 with 3000 free
     * reports 3000.
     */
    fun state(): LinkedHashMap<String, Any?> {
        val available = free()
        synchronized(sync) {
            val limit = J.num(settings["cap"])
            return J.o(
                "link", link,
                "has_radio", RadioLinks.available(ctx),
                "free", available,
                "carry", settings["carry"],
                "cap", (limit?.let { minOf(it, available) } ?: available),
                "lan", settings["lan"],
                "radio", settings["radio"],
                "internet", settings["internet"],
                "order", settings["order"],
            )
        }
    }

    /**
     * The three switch values are read before apply, so each action below runs only on a real
     * transition.
     */
    fun set(body: Any?): Any? {
        val lan = on("lan")
        val internet = on("internet")
        val radio = on("radio")
        val changed = apply(body)
        if (changed) {
            write()
            if (on("lan") != lan) startLan()
            if (internet && !on("internet")) {
                // Turning internet off closes peers that are neither on the same network nor
                // linked over radio.
                for (peer in links.values.filter { !it.sameNetwork && !it.radio }) {
                    peer.shutdown()
                }
            }
            if (radio && !on("radio")) this.radio?.stop()
            if (!radio && on("radio") && quic) this.radio?.start()
            if (lan && !on("lan")) {
                for (peer in links.values.filter { it.sameNetwork }) peer.shutdown()
            }
            // Trims the store to the new cap and tells every peer the new carry flag and tags.
            store.keep(cap(), now())
            for (peer in links.values) peer.send(PeerLink.Want, wantBody())
        }
        val current = state()
        // The page is told only on a change, but the current state is returned either way.
        if (changed) toPage(psnpn1117r2_Table_Ż_2__node, current)
        return current
    }

    /**
     * Only live links are listed under peers.
     */
    fun status(): Any? {
        return J.o(
            "address", address,
            "pin", pin,
            "anchored", clock.anchored,
            "now", now(),
            "beacon", clock.beacon,
            "list", psnpn1117r2_ud9_ufa__The_Certificate.listNumber.toLong(),
            "cert", certStatement,
            "reached", login.reached,
            "signal", signal.ready,
            "seen", lastSeen,
            "prev", login.kept("prev"),
            "order", state()["order"],
            "peers",
            links.values.filter { it.alive }.map { peer ->
                J.o(
                    "pin", peer.peerPin,
                    "address", peer.peerAddress,
                    "lan", peer.sameNetwork,
                    "carry", peer.peerCarry,
                    "wants", peer.peerWant.toList(),
                )
            },
        )
    }

    /**
     * Dispatches a page request by type number; an unknown type returns null.
     */
    fun ask(type: Int, body: Any?): Any? =
        when (type) {
            psnpn1117r2_Table_Ż_2__status -> status()
            psnpn1117r2_Table_Ż_2__sign -> {
                val data = Hex.unb64(J.str(J.get(body, "data")))
                J.o("sig", data?.let { Hex.b64(sign(it)) })
            }

            psnpn1117r2_Table_Ż_2__send -> {
                // Recipients that fail the pin check are dropped before sending.
                val packet = Hex.unb64(J.str(J.get(body, "packet")))
                val recipients =
                    J.list(J.get(body, "to"))
                        .mapNotNull(J::str)
                        .filter(::psnpn1117r2_Table_Ú_1__pin)
                sendOwn(
                    packet,
                    recipients,
                    J.get(body, "need") == true,
                    J.str(J.get(body, "move")),
                )
            }

            psnpn1117r2_Table_Ż_2__want -> {
                val tags = J.list(J.get(body, "tags")).mapNotNull(J::str)
                setWant(tags)
                J.o("ok", true)
            }

            psnpn1117r2_Table_Ż_2__file -> {
                val hash = J.str(J.get(body, "hash"))
                val packet = hash?.let { store.read(it) }
                J.o("packet", packet?.let(Hex::b64))
            }

            psnpn1117r2_Table_Ż_2__rulings -> {
                setRulings(J.num(J.get(body, "number")))
                J.o("ok", true)
            }

            psnpn1117r2_Table_Ż_2__relay ->
                J.o(
                    "ok",
                    relayOut(
                        J.num(J.get(body, "type")),
                        J.get(body, "body"),
                        J.str(J.get(body, "pin")),
                    ),
                )

            else -> null
        }

    // Re-checks reachability on a worker; repeated requests while one runs are folded into another pass.
    private fun check() {
        // The flag is set before trying the permit, so a pass already running sees it; when
        // another pass holds the permit, this call only leaves the flag for that pass.
        again.set(true)
        if (!checking.tryAcquire()) return
        work.execute {
            try {
                // getAndSet clears the flag at the start of each pass; a check during the 1500 ms
                // sleep sets it again and causes one more loop.
                while (again.getAndSet(false) && !stopped.get()) {
                    Thread.sleep(1500)
                    // The reached result comes from the STUN servers that login supplies; only a
                    // change is pushed to the page.
                    val addresses = psnpn1117r2_u17b_uf9__Links_Across_the_Internet.parse(login.stun())
                    val reached = try {
                        psnpn1117r2_u17b_uf9__Links_Across_the_Internet.steady(addresses)
                    } catch (error: Throwable) {
                        false
                    }
                    val changed =
                        synchronized(sync) {
                            val before = link
                            link = reached
                            reached != before
                        }
                    if (changed) toPage(psnpn1117r2_Table_Ż_2__node, state())
                }
            } catch (error: Exception) {
            } finally {
                checking.release()
                // A request that came after the last look at the flag, but before the release,
                // starts the next pass.
                if (again.get() && !stopped.get()) check()
            }
        }
    }

    private fun setWant(tags: List<String>) {
        val same: Boolean
        synchronized(sync) {
            // Keeps at most 4096 tags; peers are told only when the set differs from the previous
            // one.
            val next = tags.take(4096).toHashSet()
            same = next == want
            want = next
        }
        opener.want(tags)
        if (!same) for (peer in links.values) peer.send(PeerLink.Want, wantBody())
        // Packets already held for any of these tags go to the page right away.
        for (held in store.byTags(tags)) {
            val packet = store.read(held.hash) ?: continue
            toPage(psnpn1117r2_Table_Ż_2__packet, J.o("packet", Hex.b64(packet), "receipts", held.receipts))
        }
    }

    /**
     * Tags the page wants; read and replaced under sync.
     */
    private var want = emptySet<String>()

    private fun wantBody(): Any {
        val carry = on("carry")
        val tags = synchronized(sync) { want.toList() }
        return J.o("tags", tags, "carry", carry)
    }

    private fun wanted(tag: String): Boolean = synchronized(sync) { tag in want }

    /**
     * Returns hash null and willing 0 when the packet does not parse, or when need is set and no
     * live peer carries or wants its tag. With three live peers, one carrying and one wanting the
     * tag, willing is 2.
     */
    private fun sendOwn(packet: ByteArray?, to: List<String>, need: Boolean, move: String?): Any? {
        val held = psnpn1117r2_Z_b__Carrying.parse(packet)
        if (packet == null || held == null) return J.o("hash", null, "willing", 0L)
        val willing = links.values.count { it.alive && (it.peerCarry || held.tag in it.peerWant) }
        if (need && willing == 0) return J.o("hash", null, "willing", 0L)
        val record = store.add(packet, null, true, to, now())
        // move is kept as prev only when it is 64 lowercase hex characters.
        if (move != null && Regex("^[0-9a-f]{64}$").matches(move)) login.keep("prev", move)
        if (record != null) {
            for (peer in links.values.filter { it.alive }) peer.sendPacket(packet, record.receipts)
        }
        val known = links.values.filter { it.alive }.map { it.peerPin }.toSet()
        // Recipients without a live link are offered a meeting over the signal channel; this
        // node's own pin is skipped.
        for (name in to.filter { it != pin && it !in known }.distinct()) initiate(name)
        work.execute { handIn() }
        return J.o("hash", held.hash, "willing", willing.toLong())
    }

    // Hands held packets in to the server in batches and drops the ones it refuses.
    private fun handIn() {
        // Only one loop runs at a time; a second caller returns and leaves the remaining work to
        // the running loop.
        if (!handing.tryAcquire()) return
        try {
            while (true) {
                val batch = ArrayList<Held>()
                var size = 0L
                // Newest first. A batch stops before its byte total would pass 41943392 unless it
                // is still empty, so one oversized packet still goes alone; a batch also stops at
                // 64 packets.
                for (held in store.all().sortedByDescending { it.at }) {
                    if (size + held.length > 41943392L && batch.isNotEmpty()) break
                    batch.add(held)
                    size += held.length
                    if (batch.size >= 64) break
                }
                if (batch.isEmpty()) return
                val body = ByteArrayOutputStream()
                val proofs = ArrayList<Any?>()
                for (held in batch) {
                    val packet = store.read(held.hash) ?: continue
                    body.write(packet)
                    proofs.addAll(held.receipts)
                }
                // Packets that vanished from the store between listing and reading are skipped; if
                // all of them vanished, the loop ends.
                if (body.size() == 0) return
                val reply = login.handIn(body.toByteArray(), proofs) ?: return
                val signed = J.get(reply, "receipt")
                val receipted = onPronalReceipt(signed, null)
                val statuses = J.obj(J.get(reply, "results"))
                // Any status other than ok or held counts as a refusal, and those packets are
                // dropped from the store.
                val refused = statuses?.filterValues {
                    J.str(it) != "ok" && J.str(it) != "held"
                }?.keys?.toList() ?: emptyList()
                if (refused.isNotEmpty()) store.drop(refused)
                // Ends when a round neither got a receipt nor had refusals; otherwise the next
                // round sees a smaller store. A thrown error also ends the loop and releases the
                // permit.
                if (receipted == 0 && refused.isEmpty()) return
            }
        } catch (error: Exception) {
        } finally {
            handing.release()
        }
    }

    /**
     * Tries each online key until one accepts the receipt; an unverified receipt returns 0. A
     * verified one drops the listed hashes, goes to every other live peer and to the page, and
     * returns the hash count.
     */
    fun onPronalReceipt(msg: Any?, from: PeerLink?): Int {
        val statement =
            psnpn1117r2_ud9_ufa__The_Certificate.onlineKeys().firstNotNullOfOrNull { key ->
                psnpn1117r2_ud9_ufa__The_Certificate.check(msg, key, "pronal_receipt")
            } ?: return 0
        val hashes = J.list(statement["hashes"]).mapNotNull(J::str)
        val signature = J.str(J.get(msg, "signed")).orEmpty()
        val bytes = Hex.utf8(signature)
        // The r prefix keeps receipt keys apart from relay keys, which begin with a type number.
        val name = "r" + Hex.of(Hex.sha256(bytes))
        // A repeat still returns the count, so handIn sees progress, but nothing is dropped or
        // forwarded again.
        if (relayed.putIfAbsent(name, tick()) != null) return hashes.size
        store.drop(hashes)
        for (peer in links.values.filter { it.alive && it !== from }) peer.send(PeerLink.Receipt, msg)
        toPage(psnpn1117r2_Table_Ż_2__receipt, J.o("receipt", msg))
        return hashes.size
    }

    /**
     * Handles a packet from a peer: it is stored if wanted or carried, shown to the page and
     * opened if wanted, forwarded to other peers that want its tag, and then a hand-in pass is
     * queued.
     */
    fun onPacket(from: PeerLink, packet: ByteArray, receipts: List<Any?>) {
        val held = psnpn1117r2_Z_b__Carrying.parse(packet) ?: return
        val wanted = wanted(held.tag)
        // A packet already held only passes its new receipts to the store; it is not shown or
        // forwarded again.
        if (store.has(held.hash)) {
            store.add(packet, receipts, false, null, now())
            return
        }
        // Packets that are neither wanted nor carried are ignored.
        if (!wanted && !on("carry")) return
        // At most 64 incoming receipts are kept. When carrying for others with an anchored clock
        // and a certificate, this node adds a signed receipt of its own.
        val proof = receipts.take(64).toMutableList()
        val mine = certStatement
        if (!wanted && clock.anchored && mine != null) {
            val reply =
                Hex.utf8(
                    J.stringify(
                        J.o(
                            "kind", "receipt",
                            "tag", held.tag,
                            "hash", held.hash,
                            "big_date", now(),
                            "anchored", true,
                            "cert", mine,
                        ),
                    ),
                )
            proof.add(psnpn1117r2_signed(reply, sign(reply)))
        }
        val record = store.add(packet, proof, false, null, now()) ?: return
        // A carried packet may push the store over cap, so it is trimmed right away.
        if (!wanted) store.keep(cap(), now())
        if (wanted) {
            toPage(psnpn1117r2_Table_Ż_2__packet, J.o("packet", Hex.b64(packet), "receipts", record.receipts))
            try {
                opener.packet(packet)
            } catch (error: Throwable) {
            }
        }
        // Forwarded only to other live peers that want the tag, never back to the sender.
        for (peer in links.values.filter { it.alive && it !== from && held.tag in it.peerWant }) {
            peer.sendPacket(packet, record.receipts)
        }
        work.execute { handIn() }
    }

    /**
     * Saves the accepted admitted body and passes it with its number to every live peer as message
     * type 14.
     */
    fun onAdmitted() {
        val body = psnpn1117r2_ud9_ufa__The_Certificate.admitted ?: return
        login.keep("admitted", body)
        for (peer in links.values.filter { it.alive }) {
            peer.send(
                14,
                J.o(
                    "number", psnpn1117r2_ud9_ufa__The_Certificate.admittedNumber.toLong(),
                    "admitted", body,
                ),
            )
        }
    }

    /**
     * Sends held packets matching newly added tags to the asking peer; held entries missing from
     * storage are skipped.
     */
    fun onWant(l: PeerLink, added: List<String>) {
        if (added.isEmpty()) return
        for (held in store.byTags(added)) {
            l.sendPacket(store.read(held.hash) ?: continue, held.receipts)
        }
    }

    /**
     * When a live link to the same address already exists, the new link is shut and the old one
     * kept. Otherwise the link is registered and is removed on close only while it is still the
     * registered one; it is told our wants and sent every packet this node created.
     */
    fun onProven(l: PeerLink) {
        val other = links[l.peerAddress]
        if (other != null && other !== l && other.alive) {
            l.shutdown()
            return
        }
        links[l.peerAddress] = l
        l.onGone { links.remove(l.peerAddress, l) }
        l.send(PeerLink.Want, wantBody())
        for (held in store.all().filter { it.own }) {
            l.sendPacket(store.read(held.hash) ?: continue, held.receipts)
        }
    }

    /**
     * Keeps the reported endpoint only when it parses.
     */
    fun onSeen(l: PeerLink, seen: String?) {
        if (psnpn1117r2_u17b_uf9__Links_Across_the_Internet.endpoint(seen) == null) return
        lastSeen = seen
    }

    fun onRelay(from: PeerLink, type: Int, msg: Map<String, Any?>) {
        // Typing and Call only go to the page and are never relayed.
        if (type == PeerLink.Typing || type == PeerLink.Call) {
            toPage(
                psnpn1117r2_Table_Ż_2__relayed,
                J.o(
                    "type", type.toLong(),
                    "pin", from.peerPin,
                    "address", from.peerAddress,
                    "body", msg,
                ),
            )
            return
        }
        // The id must be present and at most 128 characters; each type and id pair passes once, so
        // copies looping through the mesh stop here.
        val id = J.str(msg["id"])
        if (id == null || id.length > 128) return
        if (relayed.putIfAbsent("$type:$id", tick()) != null) return
        val directed = type == PeerLink.Befriend || type == PeerLink.Keys
        val target = J.str(msg["to"])
        // Directed types Befriend and Keys reach the page only when addressed to this node; other
        // types always do.
        if (!directed || target == address) {
            toPage(
                psnpn1117r2_Table_Ż_2__relayed,
                J.o(
                    "type", type.toLong(),
                    "pin", from.peerPin,
                    "address", from.peerAddress,
                    "body", msg,
                ),
            )
        }
        // A directed message for this node stops here. One for a live linked peer goes only to
        // that peer; otherwise it floods to all live peers except the sender.
        if (directed && target == address) return
        val there = links[target ?: ""]
        if (directed && there != null && there.alive) {
            there.send(type, msg)
            return
        }
        for (peer in links.values.filter { it.alive && it !== from }) peer.send(type, msg)
    }

    /**
     * Returns whether at least one peer was sent the message.
     */
    private fun relayOut(t: Long?, body: Any?, toPin: String?): Boolean {
        val msg = body as? Map<*, *> ?: return false
        @Suppress("UNCHECKED_CAST")
        val map = msg as Map<String, Any?>
        val type = t?.toInt() ?: return false
        if (type == PeerLink.Typing || type == PeerLink.Call) {
            var sent = false
            // Typing and Call go only to peers with the given pin; the result says whether any was
            // reached.
            for (peer in links.values.filter { it.alive && it.peerPin == toPin }) {
                peer.send(type, map)
                sent = true
            }
            return sent
        }
        // Only types Ask to Keys are relayed.
        if (type !in PeerLink.Ask..PeerLink.Keys) return false
        val id = J.str(map["id"])
        if (id == null || id.length > 128) return false
        // The id is recorded first, so copies that come back from peers are dropped in onRelay.
        relayed.putIfAbsent("$type:$id", tick())
        val target = J.str(map["to"])
        val there = links[target ?: ""]
        // Directed types go straight to a live target; otherwise every live peer gets the message.
        if ((type == PeerLink.Befriend || type == PeerLink.Keys) && there != null && there.alive) {
            there.send(type, map)
            return true
        }
        var sent = false
        for (peer in links.values.filter { it.alive }) {
            peer.send(type, map)
            sent = true
        }
        return sent
    }

    /**
     * Runs on a worker: stops discovery, then either closes the listener when LAN is off, or opens
     * it if needed and registers the first 32 address characters with its port.
     */
    private fun startLan() {
        work.execute {
            val links = lan ?: return@execute
            // Tasks take turns on the LAN object, so two of them never both open a listener.
            synchronized(links) {
                try {
                    links.stop()
                    if (!quic || stopped.get()) return@execute
                    if (!on("lan")) {
                        if (lanListener != 0L) {
                            psnpn1117r2_quic.stopListening(lanListener)
                            lanListener = 0
                        }
                        return@execute
                    }
                    if (lanListener == 0L) {
                        // Binds a socket only to learn a free port, closes it, then listens on
                        // that port number.
                        lanPort = psnpn1117r2_u17b_uf9__Links_Across_the_Internet.bind().use { socket -> socket.localPort }
                        lanListener =
                            psnpn1117r2_quic.listenOn(lanPort) { link -> PeerLink(this, link, false, true) }
                    }
                    links.register(address.substring(0, 32), lanPort)
                } catch (error: Throwable) {
                }
            }
        }
    }

    // Of two nodes on one network, only the one with the smaller instance name dials.
    private fun onLanFound(instance: String, at: InetSocketAddress) {
        // Also skips when LAN is off, the name is malformed or our own, or a live link to it
        // exists. If ours starts with 1a and theirs with 3f, this node dials and the other side
        // only waits.
        if (!quic || !on("lan") || instance.length != 32) return
        if (address.substring(0, 32) == instance) return
        if (address.substring(0, 32) > instance) return
        if (links.values.any { it.alive && it.peerAddress.startsWith(instance) }) return
        val key = "lan:$instance"
        // The lan: key allows one dial per instance; it is freed when the dial ends.
        if (meetings.putIfAbsent(key, true) != null) return
        work.execute {
            try {
                val link = psnpn1117r2_quic.dial(at, 0) { l -> PeerLink(this, l, true, true) }
                // A link not proven within 15 s is shut.
                if (!link.waitProven(15000)) link.shutdown()
            } catch (error: Exception) {
            } finally {
                meetings.remove(key)
            }
        }
    }

    /**
     * Our side of one meeting: the local listening and dialling ports, the mapped endpoints that
     * ports() found for each, and the tick when they were taken.
     */
    class Pending(
        val listen: Int,
        val dial: Int,
        val l: List<InetSocketAddress>,
        val c: List<InetSocketAddress>,
        val at: Long,
    )

    /**
     * up offers a meeting addressed to this node's own pin, and mesh_near restarts LAN.
     * mesh_signal starts meet on a worker after checks on QUIC, internet, the certificate, the
     * sender's pin, a 64-character address different from ours, and existing links or meetings.
     */
    fun onSignal(name: String, data: Map<String, Any?>?) {
        if (stopped.get()) return
        if (name == "up") {
            initiate(pin)
            return
        }
        if (name == "mesh_near") {
            startLan()
            return
        }
        if (name != "mesh_signal") return
        if (!quic || !on("internet") || cert == null) return
        val from = J.str(data?.get("from")).orEmpty()
        val addr = J.str(data?.get("address")).orEmpty()
        if (!psnpn1117r2_Table_Ú_1__pin(from) || addr.length != 64 || addr == address) return
        if (linked(addr)) return
        /**
         * At most 16 meetings run together; the address is freed when meet ends.
         */
        if (meetings.size >= maxMeetings || meetings.putIfAbsent(addr, true) != null) return
        val peerListen = psnpn1117r2_u17b_uf9__Links_Across_the_Internet.endpoint(J.str(data?.get("endpoint")))
        val peerDial = psnpn1117r2_u17b_uf9__Links_Across_the_Internet.endpoint(J.str(data?.get("dial")))
        work.execute {
            try {
                meet(from, addr, peerListen, peerDial)
            } catch (error: Exception) {
            } finally {
                meetings.remove(addr)
            }
        }
    }

    // Maps a listening and a dialling port through the STUN servers; gives up unless both keep their port.
    private fun ports(): Pending? {
        // Needs at least two STUN servers. The port is rejected when the first two disagree: 40000
        // and 40000 pass, while 40000 and 40012 return null. Sockets close after mapping, and
        // listenOn and dial reuse the port numbers later.
        val addresses =
            J.list(login.kept("stun"))
                .map(J::str)
        val stuns = psnpn1117r2_u17b_uf9__Links_Across_the_Internet.parse(addresses)
        if (stuns.size < 2) return null
        val (listenPort, firstEndpoints) =
            psnpn1117r2_u17b_uf9__Links_Across_the_Internet.bind().use { listen -> listen.localPort to psnpn1117r2_u17b_uf9__Links_Across_the_Internet.mapped(listen, stuns) }
        val (dialPort, firstDials) =
            psnpn1117r2_u17b_uf9__Links_Across_the_Internet.bind().use { dial -> dial.localPort to psnpn1117r2_u17b_uf9__Links_Across_the_Internet.mapped(dial, stuns) }
        val endpoint = firstEndpoints.getOrNull(0) ?: return null
        val dialTarget = firstDials.getOrNull(0) ?: return null
        val endpoint2 = firstEndpoints.getOrNull(1)
        val dialTarget2 = firstDials.getOrNull(1)
        if (
            endpoint2 != null && endpoint2.port != endpoint.port ||
                dialTarget2 != null && dialTarget2.port != dialTarget.port
        ) {
            return null
        }
        // The tick marks when the mapping was taken, for the 120 s reuse in meet.
        return Pending(listenPort, dialPort, firstEndpoints.filterNotNull(), firstDials.filterNotNull(), tick())
    }

    /**
     * Offers a meeting to a pin at most once a minute, and only when QUIC, internet, a certificate
     * and the signal channel are all ready. The mapping goes into pending before the offer is
     * emitted, so a fast answer finds it.
     */
    private fun initiate(to: String) {
        if (!quic || !on("internet") || cert == null || !signal.ready) return
        val sent = asked[to]
        if (sent != null && tick() - sent < 60000) return
        asked[to] = tick()
        work.execute {
            try {
                val mine = ports() ?: return@execute
                pending[to] = mine
                signal.emit(
                    "mesh_signal",
                    J.o(
                        "to", to,
                        "address", address,
                        "endpoint", psnpn1117r2_u17b_uf9__Links_Across_the_Internet.text(mine.l[0]),
                        "dial", psnpn1117r2_u17b_uf9__Links_Across_the_Internet.text(mine.c[0]),
                    ),
                )
            } catch (error: Throwable) {
            }
        }
    }

    /**
     * Reuses our mapping when this node made the offer within the last 120 s. Otherwise the offer
     * came from the peer, so it maps fresh ports and answers, giving up if the answer is not sent.
     */
    private fun meet(from: String, addr: String, peerListen: InetSocketAddress?, peerDial: InetSocketAddress?) {
        val mine: Pending
        val old = pending.remove(from)
        if (old != null && tick() - old.at < 120000) {
            mine = old
        } else {
            mine = ports() ?: return
            val sent =
                signal.emit(
                    "mesh_signal",
                    J.o(
                        "to", from,
                        "address", address,
                        "endpoint", psnpn1117r2_u17b_uf9__Links_Across_the_Internet.text(mine.l[0]),
                        "dial", psnpn1117r2_u17b_uf9__Links_Across_the_Internet.text(mine.c[0]),
                    ),
                )
            if (!sent) return
        }
        val start = tick()
        // The side with the smaller address listens first; the roles swap for a second round.
        val listens = address < addr
        // Round one runs from start to start plus 30000 ms; round two runs from start plus 32000
        // to start plus 62000, with the roles swapped.
        if (!attempt(listens, mine.listen, mine.dial, peerListen, peerDial, start, 0)) {
            attempt(!listens, mine.listen, mine.dial, peerListen, peerDial, start, gap + round)
        }
    }

    /**
     * Returns true once a link is proven before the round's deadline; each side sleeps until its
     * start time first.
     */
    private fun attempt(
        listens: Boolean,
        listenPort: Int,
        dialPort: Int,
        peerListen: InetSocketAddress?,
        peerDial: InetSocketAddress?,
        t0: Long,
        offset: Long,
    ): Boolean {
        val t = t0 + offset
        val deadline = t + round
        if (listens) {
            if (peerDial == null) return false
            val wait = t - tick()
            if (wait > 0) Thread.sleep(wait)
            // Sends toward the peer's dial endpoint from our listening port before listening on
            // it.
            psnpn1117r2_u17b_uf9__Links_Across_the_Internet.punch(listenPort, peerDial)
            val stopping = AtomicBoolean(false)
            var listener = 0L
            var winner: PeerLink? = null
            // Closes the listener at most once, either at the deadline or when the winning link
            // goes away.
            val stop = {
                if (stopping.compareAndSet(false, true) && listener != 0L) {
                    psnpn1117r2_quic.stopListening(listener)
                }
            }
            listener =
                psnpn1117r2_quic.listenOn(listenPort) { l ->
                    val link = PeerLink(this, l, false, false)
                    synchronized(stopping) {
                        // Only the first incoming link is tracked; later ones are still handed
                        // back to the listener but are not waited on.
                        if (winner == null) {
                            winner = link
                            link.onGone { work.execute(stop) }
                        }
                    }
                    link
                }
            while (tick() < deadline) {
                val found = synchronized(stopping) { winner }
                // Waits up to 500 ms per loop for the tracked link to be proven, or polls every
                // 200 ms until one arrives.
                if (found != null && found.waitProven(500)) return true
                if (found == null) Thread.sleep(200)
            }
            stop()
            return false
        }
        if (peerListen == null) return false
        // The dialling side starts a little later than the listening side.
        val wait = t + 3000 - tick()
        if (wait > 0) Thread.sleep(wait)
        // Redials 500 ms after a failed dial; a link not proven within 8 s is shut and dialled
        // again until the deadline.
        while (tick() < deadline) {
            val link =
                try {
                    psnpn1117r2_quic.dial(peerListen, dialPort) { l ->
                        PeerLink(this, l, true, false)
                    }
                } catch (error: Throwable) {
                    null
                }
            if (link == null) {
                Thread.sleep(500)
                continue
            }
            if (link.waitProven(8000)) return true
            link.shutdown()
        }
        return false
    }
}
