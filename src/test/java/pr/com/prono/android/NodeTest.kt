package pr.com.prono.android

import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.webkit.CookieManager
import keystore.AndroidKeyStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class NodeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private var service: ServiceController<Push>? = null

    @Before fun configure() {
        AndroidKeyStore.install()
        Server.start()
        CookieManager.getInstance().setCookie(Server.LIVE, "session=s-ada")
        val prefs = Prefs(ctx)
        prefs.live = Server.LIVE
        prefs.merge(JSONObject().put("pin", Server.ADA).put("pronal_api", Server.API).put("csrf", Server.ADA_CSRF))
    }

    @After fun stop() { service?.destroy() }


    // The node Push makes for the configured pin, once it runs.
    private fun node(): NodeDevice {
        service = Robolectric.buildService(Push::class.java).create().startCommand(0, 1)
        return until { Push.instance?.node?.takeIf { it.running } }
    }

    // The device key's public point, as the node's own key proof names it.
    private fun point(node: NodeDevice) =
        Hex.unb64(J.str(J.get(J.parse(String(Hex.unb64(J.str(J.get(node.keyProof(), "signed")))!!)), "key")))!!

    @Test
    fun pushStartsTheNodeOfThePinWhichKeepsItsKeyAndSettingsAcrossARestart() {
        val first = node()
        // The address is derived from the device key's point.
        assertEquals(Hex.of(Hex.sha256(point(first))), first.address)
        first.set(J.o("lan", false, "order", "mesh"))
        val archive = psnpf1031r5_read(File(ctx.filesDir, "pronal/${Server.ADA}.v31np"))!!
        assertTrue(archive.map { it.key }.containsAll(listOf("node", "settings")))
        first.setRulings(3)
        service!!.destroy()
        service = null
        assertFalse(first.running)

        val again = node()
        assertEquals(first.address, again.address)
        assertEquals(false, again.state()["lan"])
        // The kept rulings go with the next certificate request.
        until { Server.call("/_run/mesh").getJSONArray("proofs").let { a -> a.getJSONObject(a.length() - 1).getInt("rulings") == 3 } }
    }

    @Test
    fun refreshAsksTheCertificateWithASignedKeyProofAndKeepsNothingUnsignedByTheRoot() {
        Server.call("/_run/mesh", JSONObject().put("beacon", JSONObject().put("online", JSONObject().put("signed", "e30=").put("sig", "AA==")))
            .put("admitted", JSONObject().put("signed", "e30=").put("sig", "AA==")).toString())
        val node = node()
        // The proof for this node's key (a node of an earlier test may still be sending its own).
        val proof = until { Server.call("/_run/mesh").getJSONArray("proofs").let { a -> (0 until a.length()).map(a::getJSONObject).lastOrNull {
            it.getString("pin") == Server.ADA && Hex.of(Hex.sha256(Hex.unb64(it.getString("key"))!!)) == node.address } } }
        val point = Hex.unb64(proof.getString("key"))!!
        assertNotNull(psnpn1117r2_open_statement(J.parse(proof.getString("proof")), "key_proof", point))
        val status = J.obj(node.status())!!
        assertNull(status["cert"])
        assertEquals(false, status["anchored"])
        assertEquals(true, status["reached"])
        Server.call("/_run/mesh", JSONObject().put("beacon", JSONObject.NULL).put("admitted", JSONObject.NULL).toString())
    }

    // A packet: 16 bytes of tag, the day's 8 digits, the body's length and SHA-256, the body.
    private fun packet(now: String, daysAgo: Long, body: String): ByteArray {
        val b = body.toByteArray()
        val day = psued1103r1.psí1103r1_add(now, -daysAgo, "DAYS").substring(0, 8)
        return ByteArray(16) { 7 } + day.toByteArray() + java.nio.ByteBuffer.allocate(4).putInt(b.size).array() + Hex.sha256(b) + b
    }

    @Test
    fun anOwnPacketIsStoredAndHandedInNewestFirstAndWhatTheServerRefusesIsDropped() {
        val node = node()
        val now = psued1103r1.psí1103r1_now()
        val move = "ab".repeat(32)
        fun send(packet: ByteArray, vararg more: Any?) =
            J.str(J.obj(node.ask(psnpn1117r2_Table_Ż_2__send, J.o("packet", Hex.b64(packet), *more)))!!["hash"])!!
        val today = send(packet(now, 0, "today " + System.nanoTime()), "to", listOf(Server.BO), "move", move)
        until { Server.call("/_run/mesh").toString().contains(today) }
        // A day after today is refused by the server and dropped from the store.
        val next = packet(now, -2, "later " + System.nanoTime())
        val later = send(next)
        // Each send hands in again, in case the last hand-in was still running.
        until { node.stored(later) == null || send(next).let { false } }
        assertNotNull(node.stored(today))
        assertEquals(move, J.obj(node.status())!!["prev"])
        val handIns = Server.call("/_run/mesh").getJSONArray("handIns")
        val both = (0 until handIns.length()).map { handIns.getJSONObject(it).getJSONObject("results") }.last { it.has(later) && it.has(today) }
        assertEquals(listOf(later, today), both.keys().asSequence().toList())
        assertEquals("held", both.getString(today))
    }

    @Test
    fun theLinkIsReachableWhenBothStunRespondersReportTheSameMapping() {
        val node = node()
        until { node.state()["link"] }
    }

    @Test
    fun theBoundServiceAnswersNoAppThatIsNotAdmitted() {
        node()
        val bound = Robolectric.buildService(psnpn1117r2_u17b_d__Bound_Service::class.java).create().get()
        val service = android.os.Messenger(bound.onBind(android.content.Intent()))
        val replies = java.util.concurrent.CopyOnWriteArrayList<Int>()
        val back = android.os.Messenger(object : android.os.Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: android.os.Message) { replies += msg.what }
        })
        // Without the root's admitted list no app is admitted, whatever it asks.
        for (what in listOf(psnpn1117r2_Table_Ż_2__get, psnpn1117r2_Table_Ż_2__prompt)) {
            service.send(android.os.Message.obtain(null, what).apply {
                replyTo = back
                data = android.os.Bundle().apply { putString("pin", Server.ADA) }
            })
        }
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(replies.isEmpty())
        bound.onDestroy()
    }

    @Test
    fun theCarryingStoreAddsMergesReadsDropsAndKeepsByDaysAndCapAcrossARestart() {
        val dir = File(ctx.filesDir, "carrying")
        val now = psued1103r1.psí1103r1_now()
        fun packet(daysAgo: Long, body: String) = packet(now, daysAgo, body)
        val store = psnpn1117r2_Z_b__Carrying(dir)
        val a = packet(0, "a".repeat(100))
        val hashA = store.add(a, listOf("r1"), false, listOf(Server.BO), now)!!.hash
        // Held already: what is new is merged in, and nothing is added.
        assertNull(store.add(a, listOf("r1", "r2"), true, listOf(Server.ADA), now))
        assertEquals(listOf("r1", "r2"), store.receipts(hashA))
        assertTrue(store.read(hashA)!!.contentEquals(a))
        assertNull(store.add(packet(8, "too old"), null, false, null, now))
        assertNull(store.add(a.copyOf().also { it[70] = 'x'.code.toByte() }, null, false, null, now))
        val hashB = store.add(packet(1, "b".repeat(100)), null, false, null, now)!!.hash
        val hashC = store.add(packet(2, "c"), null, false, null, now)!!.hash
        store.drop(listOf(hashC))
        assertNull(store.read(hashC))

        val again = psnpn1117r2_Z_b__Carrying(dir)
        val held = again.all().single { it.hash == hashA }
        assertTrue(held.own)
        assertEquals(setOf(Server.BO, Server.ADA), held.to)
        // Over the cap, what is carried for others goes; the own packet stays.
        again.keep(0, now)
        assertFalse(again.has(hashB))
        assertTrue(again.has(hashA))
        // Past its days even an own packet goes.
        again.keep(Long.MAX_VALUE, psued1103r1.psí1103r1_add(now, 8, "DAYS"))
        assertNull(again.read(hashA))
        assertTrue(psnpn1117r2_Z_b__Carrying(dir).all().isEmpty())
    }

    @Test
    fun thePagesNodeMessagesReachTheRunningNode() {
        val node = node()
        val page = Page(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        fun ask(what: Int, body: JSONObject? = null): Any? {
            page.post(JSONObject().put("type", "node").put("id", what).put("pin", Server.ADA).put("what", what).put("body", body).toString())
            return page.reply(what)
        }
        assertEquals(true, (ask(psnpn1117r2_Table_Ż_2__get) as JSONObject).getBoolean("carry"))
        assertEquals(false, (ask(psnpn1117r2_Table_Ż_2__set, JSONObject().put("carry", false)) as JSONObject).getBoolean("carry"))
        // The change reaches the page as event 5.
        assertNotNull(page.await { it.optString("event") == "node" && it.optInt("type") == 5 && !it.getJSONObject("body").getBoolean("carry") })
        assertEquals(node.address, (ask(psnpn1117r2_Table_Ż_2__status) as JSONObject).getString("address"))
        val data = "hello".toByteArray()
        val sig = (ask(psnpn1117r2_Table_Ż_2__sign, JSONObject().put("data", Hex.b64(data))) as JSONObject).getString("sig")
        assertTrue(EcdsaP256Codec.verify(data, Hex.unb64(sig), point(node)))

        // An own packet sent, then wanted by its tag: it reaches the page as event 14; file reads it.
        val packet = packet(psued1103r1.psí1103r1_now(), 0, "want " + System.nanoTime())
        val hash = (ask(psnpn1117r2_Table_Ż_2__send, JSONObject().put("packet", Hex.b64(packet))) as JSONObject).getString("hash")
        ask(psnpn1117r2_Table_Ż_2__want, JSONObject().put("tags", org.json.JSONArray().put(Hex.b64(ByteArray(16) { 7 }))))
        assertNotNull(page.await { it.optInt("type") == psnpn1117r2_Table_Ż_2__packet && it.getJSONObject("body").getString("packet") == Hex.b64(packet) })
        assertEquals(Hex.b64(packet), (ask(psnpn1117r2_Table_Ż_2__file, JSONObject().put("hash", hash)) as JSONObject).getString("packet"))
        assertEquals(true, (ask(psnpn1117r2_Table_Ż_2__rulings, JSONObject().put("number", 3)) as JSONObject).getBoolean("ok"))
        // No link to the pin: nothing is relayed.
        assertEquals(false, (ask(psnpn1117r2_Table_Ż_2__relay, JSONObject().put("type", 12).put("pin", Server.BO).put("body", JSONObject())) as JSONObject).getBoolean("ok"))
    }

    @Test
    fun aWantedTagFindsItsTalksDayKeyInTheDiskStoreAndTheMoveOpensUnderItUpToItsHiddenId() {
        val node = node()
        val day = psued1103r1.psí1103r1_now().substring(0, 8)
        val key = Hex.random(32)
        File(ctx.filesDir, "disk/store").apply { mkdirs() }.resolve("psnpn1117r2_day_keys_t1")
            .writeText(J.stringify(J.o(day, Hex.b64(key), "note", "no key")))
        val tag = Hex.b64(MoveCipher.tag("t1", day, key))
        node.ask(psnpn1117r2_Table_Ż_2__want, J.o("tags", listOf(tag)))
        val where = node.field<Any>("opener").field<Map<String, Any>>("tags")[tag]!!
        assertEquals("t1", where.field("talk"))
        assertEquals(day, where.field("day"))
        // A move sealed under the day key opens with it, and stops at the move's hidden id, so
        // nothing reaches Push.message.
        val plain = ByteArray(64) + Hex.utf8(J.stringify(J.o("kind", "send", "talk", "t1")))
        val nonce = Hex.random(12)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(MoveCipher.sealKey(key), "AES"), GCMParameterSpec(128, nonce))
            updateAAD(Hex.utf8("MOVE|t1|$day"))
            doFinal(plain).let { nonce + it.copyOfRange(it.size - 16, it.size) + it.copyOfRange(0, it.size - 16) }
        }
        assertArrayEquals(plain, MoveCipher.open(sealed, key, "MOVE", "t1", day))
        assertNull(MoveCipher.openMove(sealed, day, key, "t1"))
    }

    // Peer links -------------------------------------------------------------------------------

    // A second node, for Bo's pin, in the same run; it signals nothing.
    private fun bo(): NodeDevice {
        val quiet = object : NodeDevice.Signal {
            override fun emit(name: String, data: Map<String, Any?>) = false
            override val ready = false
        }
        return NodeDevice(ctx, Server.BO, quiet) { _, _ -> }.also { assertTrue(it.start()); other = it }
    }

    private var other: NodeDevice? = null
    @After fun stopOther() { other?.stop() }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    // psnpn1117r2_quic's own record of a connection, null once its handle is closed.
    private fun held(conn: Long): Any? = psnpn1117r2_quic.field<Map<Long, Any>>("held")[conn]

    // The link, counted down on the latch when it closes.
    private fun PeerLink.watched(gone: CountDownLatch) = also { onGone { gone.countDown() } }

    // A free local port, as the node picks one.
    private fun port() = psnpn1117r2_u17b_uf9__Links_Across_the_Internet.bind().use { it.localPort }

    @Test
    fun onOneNetworkEachNodeFindsTheOthersInstanceAndTheSmallerAddressDials() {
        val nsd = shadowOf(ctx.getSystemService(NsdManager::class.java))
        val type = "_pronal._udp"
        // One node and one resolve at a time: the shadow keeps its listeners in plain maps, which two
        // threads at once can lose.
        val first = node()
        until { nsd.getDiscoveryListeners(type)?.size == 1 }
        val nodes = listOf(first, bo()).sortedBy { it.address }
        // The host's part: each registration is reported to every browser, then resolved to loopback.
        val registered = nodes.map { n ->
            val name = NsdServiceInfo().apply { serviceName = n.address.substring(0, 32); serviceType = type }
            until { nsd.getRegistrationListener(name)?.let(nsd::getRegisteredServiceInfo) }
        }
        val browsers = until { nsd.getDiscoveryListeners(type)?.takeIf { it.size == 2 } }
        for (info in registered) {
            browsers.forEach { it.onServiceFound(info) }
            val resolving = until { nsd.getResolveListeners(info)?.firstOrNull() }
            resolving.onServiceResolved(NsdServiceInfo().apply {
                serviceName = info.serviceName; serviceType = type; host = InetAddress.getByName("127.0.0.1"); port = info.port
            })
        }
        val (smaller, larger) = nodes
        until { smaller.field<Map<String, Boolean>>("meetings").containsKey("lan:" + larger.address.substring(0, 32)) }
        assertTrue(larger.field<Map<String, Boolean>>("meetings").isEmpty())
        assertFalse(smaller.linked(larger.address))
    }

    @Test
    fun aLinkComesUpSwapsFreshValuesAndIsShutAtTheCertificateCheck() {
        val ada = node()
        val bo = bo()
        assertTrue(psnpn1117r2_quic.load())
        val gone = CountDownLatch(2)
        val links = java.util.concurrent.CopyOnWriteArrayList<PeerLink>()
        fun link(l: PeerLink) = l.watched(gone).also { links += it }
        val port = port()
        val listener = psnpn1117r2_quic.listenOn(port) { c -> link(PeerLink(bo, c, false, true)) }
        psnpn1117r2_quic.dial(InetSocketAddress("127.0.0.1", port), 0) { c -> link(PeerLink(ada, c, true, true)) }
        assertTrue(gone.await(20, TimeUnit.SECONDS))
        psnpn1117r2_quic.stopListening(listener)
        for (l in links) {
            // The control stream was open on both sides and each had the other's certificate.
            assertTrue(l.field<Long>("control") != 0L)
            assertArrayEquals(psnpn1117r2_quic.ownCertDer, l.field("peerCertDer"))
            assertFalse(l.alive)
        }
        assertNull(ada.certStatement)
        assertFalse(ada.linked(bo.address))
    }

    // A connection to Bo's PeerLink whose dialling side is left to the test: nothing opens by itself.
    private fun raw(bo: NodeDevice, gone: CountDownLatch): Long {
        val port = port()
        var accepted = false
        val listener = psnpn1117r2_quic.listenOn(port) { c -> accepted = true; PeerLink(bo, c, false, true).watched(gone) }
        var conn = 0L
        psnpn1117r2_quic.dial(InetSocketAddress("127.0.0.1", port), 0) { c -> conn = c; PeerLink(bo, c, false, true) }
        until { accepted }
        psnpn1117r2_quic.stopListening(listener)
        return conn
    }

    // A one-way stream that is no packet frame: the peer drops it, and the stream ends on both sides.
    private fun ping(conn: Long): Long {
        val s = until { psnpn1117r2_quic.openStreamOn(conn, true).takeIf { it != 0L } }
        assertTrue(psnpn1117r2_quic.sendOn(conn, s, byteArrayOf(9), true))
        until { held(conn)!!.let { h -> s !in h.field<Set<Long>>("live") && h.field<List<Long>>("ended").isEmpty() } }
        return s
    }

    @Test
    fun quicClosesStreamsAfterUseRefusesSendsOnUnknownOrEndedStreamsAndClosesAConnectionOnce() {
        val gone = CountDownLatch(1)
        val conn = raw(bo(), gone)
        val s = ping(conn)
        assertFalse(psnpn1117r2_quic.sendOn(conn, s, byteArrayOf(1), false))
        assertFalse(psnpn1117r2_quic.sendOn(conn, 424242L, byteArrayOf(1), false))
        assertEquals(1L, gone.count)
        psnpn1117r2_quic.shutdownOf(conn)
        assertTrue(gone.await(20, TimeUnit.SECONDS))
        until { held(conn) == null }
        assertEquals(0L, psnpn1117r2_quic.openStreamOn(conn, true))
        assertEquals("?", psnpn1117r2_quic.remoteOf(conn))
    }

    @Test
    fun peerLinkJoinsSplitControlFramesClosesOnBadLengthsAndDropsAOneWayStreamThatIsNoPacket() {
        val bo = bo()
        fun closes(vararg parts: ByteArray): Boolean {
            val gone = CountDownLatch(1)
            val conn = raw(bo, gone)
            val s = until { psnpn1117r2_quic.openStreamOn(conn, false).takeIf { it != 0L } }
            for ((i, part) in parts.withIndex()) {
                assertTrue(psnpn1117r2_quic.sendOn(conn, s, part, false))
                // What came before the last part left the link open, and so did the ping's stream.
                if (i < parts.size - 1) { ping(conn); assertEquals(1L, gone.count) }
            }
            return gone.await(10, TimeUnit.SECONDS)
        }
        // A header split over two writes is joined: its length of 262144, the most, waits for the
        // whole body, which (being no JSON) then shuts the unproven link.
        assertTrue(closes(byteArrayOf(1, 0, 4), ByteArray(12), ByteArray(262144 - 10)))
        // One more, or a negative length, closes at once.
        assertTrue(closes(byteArrayOf(1, 0, 4, 0, 1)))
        assertTrue(closes(byteArrayOf(1, -128, 0, 0, 0)))
    }

    @Test
    fun radioLinksAdvertiseAndScanOnlyWhenTheRadioCanBeUsedAndStopUndoesIt() {
        val radio = RadioLinks(ctx, bo())
        val adapter = ctx.getSystemService(BluetoothManager::class.java).adapter
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Without the features, the permissions and an enabled adapter it does nothing.
        radio.start()
        assertFalse(radio.field<AtomicBoolean>("running").get())
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        shadowOf(ctx).grantPermissions(*RadioLinks.permissions())
        shadowOf(adapter).setEnabled(true)
        radio.start()
        until { advertiser.advertisementRequestCount == 1 && scanner.scanCallbacks.size == 1 }
        radio.stop()
        until { advertiser.advertisementRequestCount == 0 && scanner.scanCallbacks.isEmpty() }
    }

    @Test
    fun acrossTheInternetTheDialReachesThePeersStunMappedListenerFromItsOwnMappedPort() {
        val ada = node()
        val bo = bo()
        val internet = psnpn1117r2_u17b_uf9__Links_Across_the_Internet
        val stuns = internet.parse(ada.field<psnpn1117r2_ud9_a__The_Bearer_Token>("login").stun())
        // Each side maps a port through both responders, as the node's meeting does.
        val (listenPort, listens) = internet.bind().use { it.localPort to internet.mapped(it, stuns) }
        val (dialPort, dials) = internet.bind().use { it.localPort to internet.mapped(it, stuns) }
        assertEquals(listOf(listens[0], listens[0]), listens)
        assertEquals(listenPort, listens[0]!!.port)
        val signal = J.o("from", Server.BO, "address", bo.address, "endpoint", internet.text(listens[0]!!), "dial", internet.text(dials[0]!!))
        // Without a certificate the node takes up no meeting that mesh_signal brings.
        ada.onSignal("mesh_signal", signal)
        assertTrue(ada.field<Map<String, Boolean>>("meetings").isEmpty())
        // The meeting's steps: Bo punches toward Ada's dial mapping and listens; Ada dials Bo's mapping.
        internet.punch(listenPort, internet.endpoint(J.str(signal["dial"]))!!)
        var remote = ""
        val gone = CountDownLatch(2)
        val listener = psnpn1117r2_quic.listenOn(listenPort) { c -> remote = psnpn1117r2_quic.remoteOf(c); PeerLink(bo, c, false, false).watched(gone) }
        psnpn1117r2_quic.dial(internet.endpoint(J.str(signal["endpoint"]))!!, dialPort) { c -> PeerLink(ada, c, true, false).watched(gone) }
        assertTrue(gone.await(20, TimeUnit.SECONDS))
        assertEquals(internet.text(dials[0]!!), remote)
        psnpn1117r2_quic.stopListening(listener)
        assertFalse(ada.linked(bo.address))
    }
}
