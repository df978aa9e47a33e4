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

    private fun <T> until(value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("not in time")
    }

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
        service!!.destroy()
        service = null
        assertFalse(first.running)

        val again = node()
        assertEquals(first.address, again.address)
        assertEquals(false, again.state()["lan"])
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
    }
}
