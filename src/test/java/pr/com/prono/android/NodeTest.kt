package pr.com.prono.android

import android.os.Looper
import android.webkit.CookieManager
import keystore.AndroidKeyStore
import org.json.JSONObject
import org.junit.After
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
        val proof = until { Server.call("/_run/mesh").getJSONArray("proofs").let { a -> (0 until a.length()).map(a::getJSONObject).lastOrNull { it.getString("pin") == Server.ADA } } }
        val point = Hex.unb64(proof.getString("key"))!!
        assertEquals(node.address, Hex.of(Hex.sha256(point)))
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
}
