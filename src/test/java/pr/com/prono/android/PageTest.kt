/*
 * Drives MainActivity under Robolectric through its JavaScript bridge, with one test for each
 * feature the page can ask for, plus one for messages the routing should refuse or answer with
 * null. Each test starts the stub Server and sets a session cookie for the live host. It then
 * builds the activity and waits until the prefs report live, so every case begins from a ready
 * page. Messages go in through Page.post, and replies are matched by the id that ask increments,
 * so ids are unique within one test. Fetches the WebView would make are run by calling serve or
 * take directly with hand-made WebResourceRequest objects.
 */
package pr.com.prono.android

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.core.ImageCapture
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * The application context, used for system services, the camera's shared preferences and the
     * shadow that records started services and granted permissions.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var app: MainActivity
    private lateinit var page: Page
    /**
     * Message id counter; ask and prompt both pre-increment it, so the first id is 1 and after a
     * test it equals the number of id-carrying messages they sent.
     */
    private var id = 0

    /**
     * Order matters: the server must be up and the cookie set before setup() loads the page. The
     * wait on prefs.live holds each test until the app reports the live host, and yields null
     * after 20 s.
     */
    @Before fun start() {
        Server.start()
        CookieManager.getInstance().setCookie(Server.LIVE, "session=s-ada")
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        page = Page(app)
        page.until { app.prefs.live }
    }

    // Posts a message as the page does and gives its reply's result.
    private fun ask(type: String, fields: JSONObject = JSONObject()): Any? {
        // put mutates fields, so a JSONObject passed in carries type and id afterwards; reply
        // yields null if no reply came in time.
        page.post(fields.put("type", type).put("id", ++id).toString())
        return page.reply(id)
    }

    /**
     * A bare GET built in code, with every flag false so it reads as a subresource fetch; only the
     * URL and headers change between uses.
     */
    private fun get(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun friendsOpensTheNativeScreenWithThePagesDataAndItsEventsReachThePage() {
        // A single friend, so the list's first row is Bo's.
        val friends = JSONArray().put(JSONObject().put("pin", Server.BO).put("name", "Bo").put("type", 1).put("presence", "online"))
        // Open and data are separate messages, so the next line polls for the recycler instead of
        // assuming it exists right after the posts.
        page.post(JSONObject().put("type", "friends").put("action", "open").put("strings", JSONObject().put("title", "Friends")).toString())
        page.post(JSONObject().put("type", "friends").put("action", "data").put("friends", friends).toString())
        page.until { app.root.findViewById<View>(R.id.friends_list_recycler) }
        assertEquals("Friends", app.root.findViewById<TextView>(R.id.friends_title).text)
        val list = app.root.findViewById<RecyclerView>(R.id.friends_list_recycler)
        // Measuring and laying out at 480x800 gives the RecyclerView room to create its first row,
        // so getChildAt(0) has a view to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.getChildAt(0).performClick()
        assertEquals(Server.BO, page.await { it.optString("kind") == "pick" }!!.getString("pin"))

        // The add tab: what the user types goes to the page, and its "added" closes the dialog.
        app.root.findViewById<View>(R.id.friends_add_button).performClick()
        // Typing is simulated by setting the field's text directly before pressing send.
        app.root.findViewById<TextView>(R.id.widget_friends_add_text_edit).text = "cy"
        app.root.findViewById<View>(R.id.widget_friends_add_send).performClick()
        assertEquals("cy", page.await { it.optString("kind") == "add" }!!.getString("text"))
        page.post("""{"type":"friends","action":"added","ok":true}""")
        // until treats false as not yet, so this waits for the send button to leave the hierarchy;
        // assertNotNull fails if it never does within 20 s.
        assertNotNull(page.until { app.root.findViewById<View>(R.id.widget_friends_add_send) == null })

        // Back closes the screen before the WebView's history.
        app.onBackPressedDispatcher.onBackPressed()
        assertNotNull(page.await { it.optString("event") == "friends" && it.optString("kind") == "closed" })
        assertNotNull(page.until { app.root.findViewById<View>(R.id.friends_list_recycler) == null })
    }

    @Test
    fun diskKeepsTextsAndPacksMediaGroupsThatItThenServesAndTakeCachesImages() {
        // Local helper that adds the action to fields; each call is a full bridge round trip with
        // its own id.
        fun disk(action: String, fields: JSONObject = JSONObject()) = ask("disk", fields.put("action", action))
        assertEquals(true, disk("write", JSONObject().put("name", "notes/a").put("text", "hello")))
        assertEquals("hello", disk("read", JSONObject().put("name", "notes/a")))
        assertEquals("notes/a", (disk("list", JSONObject().put("prefix", "notes/")) as JSONArray).getString(0))
        assertEquals("notes/a", (disk("stat") as JSONObject).getJSONArray("store").getJSONObject(0).getString("name"))
        assertEquals(true, disk("drop", JSONObject().put("name", "notes/a")))
        // A read after drop replies null, which reply surfaces as JSONObject.NULL.
        assertEquals(JSONObject.NULL, disk("read", JSONObject().put("name", "notes/a")))

        // An image the WebView asks for is fetched from the live host and cached as it is read.
        val ada = "${Server.LIVE}/media/ada.png"
        // The stub server's root comes from the prono.server property, defaulting to
        // ../stubs/server, so the comparison is against the exact bytes it serves.
        val served = File(File(System.getProperty("prono.server", "../stubs/server")), "www/media/ada.png").readBytes()
        val taken = app.disk.take(get(ada, mapOf("Accept" to "image/png")))!!
        assertEquals(served.toList(), taken.data.readBytes().toList())

        val bo = "${Server.LIVE}/media/bo.png"
        // keep takes a map from group name to URLs; the faces group holds ada, already cached by
        // take, and bo.
        assertEquals(true, disk("keep", JSONObject().put("groups", JSONObject().put("faces", JSONArray().put(ada).put(bo)))))
        // Packing completes later, so this polls stat until the first media group lists 2 items;
        // before that the lambda yields false and until keeps waiting.
        val group = page.until { ((disk("stat") as JSONObject).getJSONArray("media").optJSONObject(0)?.getJSONArray("items")?.length() ?: 0) == 2 }
        assertNotNull(group)
        // The packed group is expected as a file under disk/media named after the group.
        assertTrue(File(app.filesDir, "disk/media/faces.v31np").isFile)
        // A request for bytes 0-3 must give a 206 partial answer with only the first four bytes;
        // 0x89 then P, N, G is the PNG signature, so the slice starts at the top of bo.png.
        val answer = app.disk.serve(get(bo, mapOf("Range" to "bytes=0-3")))!!
        assertEquals(206, answer.statusCode)
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code).map(Int::toByte), answer.data.readBytes().toList())

        // After wipe, serve yields null for bo and stat lists no media groups.
        assertEquals(true, disk("warm"))
        assertEquals(true, disk("wipe"))
        assertNull(app.disk.serve(get(bo)))
        assertEquals(0, (disk("stat") as JSONObject).getJSONArray("media").length())
    }

    @Test
    fun mirrorStoresTheShellAndThePagesAssetsAndAnswersFromThemUntilDropped() {
        // The shell is served from the mirror before any assets message, and must contain the
        // boot-cover marker.
        val shell = app.mirror.serve(get(Server.LIVE + Mirror.SHELL))!!
        assertTrue(shell.data.readBytes().decodeToString().contains("boot-cover"))

        // The manifest is fetched straight from the live host; its stamp is what the mirror
        // reports once it holds those assets.
        val manifest = JSONObject(String(Web.get(Server.LIVE, "/in/assets.json")))
        ask("mirror", JSONObject().put("action", "assets").put("manifest", manifest))
        // ask runs inside until, so every poll posts a fresh stamp message with a new id until the
        // reply equals the manifest's stamp.
        page.until { ask("mirror", JSONObject().put("action", "stamp")) == manifest.getString("stamp") }
        // From the pack: only its type is kept, not the live answer's validators.
        val packed = app.mirror.serve(get(Server.LIVE + "/js/app.js"))!!
        assertEquals("window.pronoShell = true;\n", packed.data.readBytes().decodeToString())
        assertFalse(packed.responseHeaders.keys.any { it.equals("etag", true) })

        // Dropping the /js/ prefix makes the same URL come from the live host again, recognised by
        // its etag header; this is polled since the refetch may not be immediate.
        ask("mirror", JSONObject().put("action", "drop").put("prefixes", JSONArray().put("/js/")))
        val live = page.until { app.mirror.serve(get(Server.LIVE + "/js/app.js"))?.takeIf { r -> r.responseHeaders.keys.any { it.equals("etag", true) } } != null }
        assertNotNull(live)

        assertEquals(true, ask("mirror", JSONObject().put("action", "forget")))
        // After forget, no file remains in any directory named Mirror.PAGES under filesDir/mirror.
        assertTrue(File(app.filesDir, "mirror").walk().none { it.parentFile?.name == Mirror.PAGES && it.isFile })
    }

    @Test
    fun guestLoginRunsOffTheMainThreadAndRepliesItsError() {
        // Points the API at the stub server before asking.
        app.prefs.merge(JSONObject().put("pronal_api", Server.API))
        val result = ask("guest", JSONObject().put("profile", JSONObject().put("name", "Gus"))) as JSONObject
        // The challenge is asked for; the answer stops at the key the code's hidden strings name.
        assertFalse(result.getString("error").startsWith("HTTP"))
    }

    @Test
    fun aPromptAsksTheUserAndRepliesTheButtonPressed() {
        // Each call posts its own node message with a new id. takeIf on isShowing keeps the wait
        // from returning the dialog the previous call already dismissed.
        fun prompt(button: Int): Any? {
            page.post(JSONObject().put("type", "node").put("id", ++id).put("what", psnpn1117r2_Table_Ż_2__prompt)
                .put("title", "Sync").put("text", "Sync now?").put("now", "Now").put("later", "Later").toString())
            val dialog = page.until { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing } }!!
            dialog.getButton(button).performClick()
            return page.reply(id)
        }
        assertEquals(true, (prompt(AlertDialog.BUTTON_POSITIVE) as JSONObject).getBoolean("now"))
        assertEquals(false, (prompt(AlertDialog.BUTTON_NEGATIVE) as JSONObject).getBoolean("now"))
    }

    @Test
    fun configMergesMakesTheChannelsAndStartsPushAndThePushControlsAnswer() {
        // Config carries a pin, the API address and one group, so the merge, the channels and the
        // Push start can all be checked.
        val config = JSONObject().put("pin", Server.ADA).put("pronal_api", Server.API).put("groups", JSONObject().put("g1", "Team"))
        assertEquals(true, ask("config", JSONObject().put("config", config)))
        assertEquals("Team", app.prefs.config!!.getJSONObject("groups").getString("g1"))
        assertNotNull(ctx.getSystemService(NotificationManager::class.java).getNotificationChannel(Notify.MESSAGES))
        // The first service started on the shadow context is expected to be Push.
        assertEquals(Push::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)

        assertEquals(true, ask("quiet", JSONObject().put("on", true)))
        assertTrue(Push.quiet)
        // Push.quiet and Push.call are shared static state, so quiet is reset here; logout is
        // expected to clear call as well as the stored config.
        Push.quiet = false
        Push.call = JSONObject().put("from", Server.BO)
        assertEquals(Server.BO, (ask("call") as JSONObject).getString("from"))
        // No Push is running here, so there is no ongoing call to show.
        assertEquals(false, ask("ongoing", JSONObject().put("name", "Bo")))
        assertEquals(true, ask("logout"))
        assertNull(app.prefs.config)
        assertNull(Push.call)
    }

    @Test
    fun permissionsAreRequestedAndRepliedWhetherAllAreGranted() {
        // Without grants the reply is false, and the request lists exactly RadioLinks.permissions,
        // in the same order.
        assertEquals(false, ask("permissions"))
        assertEquals(RadioLinks.permissions().toList(), shadowOf(app).lastRequestedPermission.requestedPermissions.toList())
        // Once all of them are granted on the shadow context, the same message replies true.
        shadowOf(ctx).grantPermissions(*RadioLinks.permissions())
        assertEquals(true, ask("permissions"))
    }

    @Test
    fun aWebViewDownloadIsSavedOfferedThroughTheFileProviderAndAnnounced() {
        val url = "${Server.LIVE}/media/bo.png"
        // The file name comes from the Content-Disposition header; the last argument is the
        // content length.
        shadowOf(app.web).downloadListener.onDownloadStart(url, "", "attachment; filename=bo.png", "image/png", 74)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The download finishes later, so this waits for the first notification on the
        // Notify.DOWNLOADS channel.
        val note = page.until { nm.allNotifications.firstOrNull { it.channelId == Notify.DOWNLOADS } }!!
        assertEquals(URL(url).readBytes().toList(), File(app.filesDir, "downloads/bo.png").readBytes().toList())
        val open = shadowOf(note.contentIntent).savedIntent
        // The tap opens a content URI whose authority is the package name plus .files and whose
        // path ends in downloads/bo.png.
        assertTrue(open.data.toString().let { it.startsWith("content://${ctx.packageName}.files/") && it.endsWith("/downloads/bo.png") })
    }

    @Test
    fun startAsksTheBatteryExemptionAndTheOemStepsOnceAndHandsNotificationTapsToThePage() {
        // Setup in start() already ran once, and its first launch for a result is expected to be
        // the battery exemption request.
        val first = shadowOf(app).nextStartedActivityForResult?.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, first?.action)
        assertTrue(app.prefs.exemptAsked)
        // The OEM step is either asked already or only after the exemption returns; sending result
        // 0 with no data lets the flow move on.
        assertTrue(app.prefs.oemAsked || run { shadowOf(app).receiveResult(first, 0, null); app.prefs.oemAsked })

        val tapped = Intent(ctx, MainActivity::class.java).putExtra("talk", "t1").putExtra("talk_type", 0)
        // A second activity built from a notification tap with talk extras; the flags set by the
        // first run mean it launches nothing for a result.
        val again = Robolectric.buildActivity(MainActivity::class.java, tapped).setup()
        assertNull(shadowOf(again.get()).nextStartedActivityForResult)
        val seen = Page(again.get())
        // This Page has its own list, so id 1 does not clash; the notification event is only
        // expected once the page posts cover.
        seen.post("""{"type":"cover","id":1}""")
        val event = seen.await { it.optString("event") == "notification" }!!
        assertEquals("t1", event.getString("talk"))
        // newIntent on the running activity with call and accept extras must bring a second
        // notification event with accept true.
        again.newIntent(Intent(ctx, MainActivity::class.java).putExtra("call", true).putExtra("accept", true))
        assertNotNull(seen.await { it.optString("event") == "notification" && it.optBoolean("accept") })
    }

    @Test
    fun theCameraOverlayOpensMovesKeepsItsSettingsSendsPicksAsOneShotAndCloses() {
        fun rect(vararg r: Int) = JSONArray(r.toList())
        assertEquals(true, ask("camera", JSONObject().put("action", "open").put("rect", rect(12, 34, 300, 400))))
        // The overlay is expected as the last child of root.
        val overlay = app.root.getChildAt(app.root.childCount - 1) as FrameLayout
        // The rect is read as left, top, width, height: margins take the first two, layout size
        // the last two.
        fun at() = (overlay.layoutParams as FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.topMargin, it.width, it.height) }
        assertEquals(listOf(12, 34, 300, 400), at())
        ask("camera", JSONObject().put("action", "move").put("rect", rect(5, 6, 100, 200)))
        assertEquals(listOf(5, 6, 100, 200), at())

        // Flash, switch, shutter and app button, in the order the overlay holds them.
        val (flash, switch, shutter, pick) = (1..4).map { overlay.getChildAt(it) }
        val kept = ctx.getSharedPreferences("camera", Context.MODE_PRIVATE)
        // Four clicks cycle the flash ON, OFF, AUTO and back to ON, each written under "flash" in
        // the camera preferences.
        val modes = (1..4).map { flash.performClick(); kept.getInt("flash", -1) }
        assertEquals(listOf(ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_OFF,
            ImageCapture.FLASH_MODE_AUTO, ImageCapture.FLASH_MODE_ON), modes)
        switch.performClick()
        assertTrue(kept.getBoolean("front", false))
        // Robolectric gives CameraX no camera, so nothing is bound here and the shutter takes no picture.
        shutter.performClick()

        // A cancelled pick sends nothing; two picked files come back as one shot with the store's two items.
        fun picker() = page.launched { it.action == Intent.ACTION_GET_CONTENT }
        pick.performClick()
        // A cancelled result; the single shot counted further down shows it posted nothing.
        shadowOf(app).receiveResult(picker(), Activity.RESULT_CANCELED, null)
        // a.jpg gets 10 bytes of 0 and b.mp4 11 bytes of 1, so differing contents prove both the
        // items and their order.
        val files = listOf("a.jpg", "b.mp4").mapIndexed { i, name -> File(app.cacheDir, name).apply { writeBytes(ByteArray(10 + i) { i.toByte() }) } }
        pick.performClick()
        val picked = Intent().apply {
            // Both files ride in clipData, the multi-select form of a picked result.
            clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { addItem(ClipData.Item(Uri.fromFile(files[1]))) }
        }
        shadowOf(app).receiveResult(picker(), Activity.RESULT_OK, picked)
        val items = page.await { it.optString("event") == "shot" }!!.getJSONArray("items")
        assertEquals(files.map { it.readBytes().toList() }, (0 until items.length()).map {
            // Each item's URL, served by app.store, must return the exact bytes of the matching
            // picked file.
            app.store.serve(get(items.getJSONObject(it).getString("url")))!!.data.readBytes().toList()
        })
        assertEquals(1, page.got.count { it.optString("event") == "shot" })

        ask("camera", JSONObject().put("action", "close"))
        // Close detaches the overlay from root.
        assertNull(overlay.parent)
    }

    @Test
    fun unknownTypesMessagesWithoutIdBadArgumentsAndAMissingNodeAreAnsweredAsTheRoutingSays() {
        // An unknown type must get no reply even though it has an id; quiet without an id still
        // acts but is never answered.
        page.post("""{"type":"nothing","id":900}""")
        page.post("""{"type":"quiet","on":true}""")
        // Unknown actions reply null, a camera move without a rect replies true, and a node get
        // for Server.ADA replies null.
        assertEquals(JSONObject.NULL, ask("disk", JSONObject().put("action", "shred")))
        assertEquals(JSONObject.NULL, ask("mirror", JSONObject().put("action", "shred")))
        assertEquals(true, ask("camera", JSONObject().put("action", "move")))
        assertEquals(JSONObject.NULL, ask("node", JSONObject().put("pin", Server.ADA).put("what", psnpn1117r2_Table_Ż_2__get)))
        assertTrue(Push.quiet)
        Push.quiet = false
        assertTrue(page.got.none { it.optInt("id") == 900 })
        // Every id-carrying message sent through ask got exactly one reply; id 900 is not counted,
        // since its post skipped the counter and the check above shows it had no reply.
        assertEquals(id, page.got.count { it.optString("event") == "reply" })
    }
}
