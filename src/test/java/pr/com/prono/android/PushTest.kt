/*
 * Robolectric tests of the Push service against the local server that Server starts once per JVM.
 * Before each test, configure writes the live host, Ada's session cookie and her pin, name, API,
 * token and csrf into Prefs, so Push can authenticate. Each test starts Push, then drives it
 * through events sent by Server.emit, peer sockets or direct calls to Push and Reply. It then
 * checks notifications, Prefs, the static Push.quiet and Push.call, and what the server recorded.
 * stop destroys the service, disconnects peers and resets those statics and the t1 and g1
 * notifications, so the next test starts without them.
 */
package pr.com.prono.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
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
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the current NotificationManager.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * Set by started and destroyed in stop; a test that destroys the service itself sets it to
     * null so that stop does not destroy it twice.
     */
    private var service: ServiceController<Push>? = null
    /**
     * Peer sockets opened by peer, all disconnected in stop.
     */
    private val sockets = mutableListOf<Socket>()

    /**
     * Also called in the middle of a test to restore the config after force_logout has cleared it.
     */
    @Before fun configure() {
        Server.start()
        CookieManager.getInstance().setCookie(Server.LIVE, "session=s-ada")
        val prefs = Prefs(ctx)
        prefs.live = Server.LIVE
        // The token comes from the server in exchange for Ada's session and csrf, the same pair
        // the cookie and the csrf field carry.
        prefs.merge(JSONObject().put("pin", Server.ADA).put("name", "Ada").put("pronal_api", Server.API)
            .put("pronal_token", Server.token("s-ada", Server.ADA_CSRF)).put("csrf", Server.ADA_CSRF))
    }

    @After fun stop() {
        service?.destroy()
        sockets.forEach { it.disconnect() }
        // Push.quiet and Push.call are accessed as statics, so they are reset here rather than
        // left for the next test.
        Push.quiet = false
        Push.call = null
        listOf("t1", "g1").forEach { Notify.clear(ctx, it) }
    }


    // Push as Android starts it, once its socket is authenticated and has sent its version.
    private fun started(): Push {
        // The server keeps what it saw across tests, so the wait compares against this count and
        // not against zero; a version sent by an earlier test's service cannot end it.
        val before = Server.seen("app_version").size
        // Only after a start command does Push open its socket; create alone is not what Android
        // does on start.
        service = Robolectric.buildService(Push::class.java).create().startCommand(0, 1)
        until { Server.seen("app_version").size > before }
        return service!!.get()
    }

    /**
     * The message goes through the HTTP API with the given user's token, so it reaches Ada's
     * socket as a message from that user; the reply's success must be true.
     */
    private fun send(token: String, talk: String, text: String) =
        assertTrue(JSONObject(Web.pronalPost(Server.API, "/messages.php?action=send", token,
            mapOf("talk_id" to talk, "content" to text))).getBoolean("success"))

    /**
     * Conversation notifications are posted with the tag "talk:<id>" and id 0.
     */
    private fun talk(tid: String): Notification? = nm.getNotification("talk:$tid", 0)
    private fun texts(n: Notification) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { it.text.toString() }

    // Another user's socket, which sends and receives as the app's peer would.
    private fun peer(session: String, events: List<String>, got: MutableList<Pair<String, JSONObject>>): Socket {
        // Only the websocket transport is used, and the session travels as a Cookie header, as it
        // does for the app's own socket.
        val s = IO.socket(URI(Server.LIVE), IO.Options.builder().setPath("/socket.io/").setTransports(arrayOf("websocket"))
            .setExtraHeaders(mapOf("Cookie" to listOf("session=$session"))).build())
        // Socket callbacks run on the client's threads while the test thread reads, hence a
        // concurrent list.
        val ok = CopyOnWriteArrayList<Boolean>()
        s.on("auth_ok") { ok += true }
        // Each listened event is recorded with its first argument, or an empty object when that is
        // not a JSONObject.
        events.forEach { e -> s.on(e) { a -> got += e to (a.firstOrNull() as? JSONObject ?: JSONObject()) } }
        s.connect()
        sockets += s
        // Returns only after auth_ok, so nothing emitted on the socket is sent before the server
        // knows the user.
        until { ok.isNotEmpty() }
        return s
    }

    @Test
    fun startOpensAnAuthenticatedSocketToTheLiveHostAndSendsTheAppVersion() {
        Push.start(ctx)
        // Robolectric only records the start request; the service is then built and started by
        // started.
        assertEquals(Push::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        started()
        assertEquals(45, Server.seen("app_version").last().getInt("data"))
        // Exactly one of Ada's sockets is reached, so Push holds a single connection.
        assertEquals(1, Server.emit(Server.ADA, "ping", JSONObject()))
    }

    @Test
    fun aMessageOfAnotherUserIsOneConversationNotificationWithReplyAndItsShortcutAndAnOwnMessageClearsIt() {
        started()
        val bo = Server.token("s-bo", Server.BO_CSRF)
        send(bo, "t1", "hello")
        send(bo, "t1", "again")
        // Both messages from Bo must land in one notification, in order, before it is checked.
        val n = until { talk("t1")?.takeIf { texts(it).size == 2 } }
        assertEquals(listOf("hello", "again"), texts(n))
        assertEquals("Bo", NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.last().person!!.name)
        assertEquals("talk:t1", n.shortcutId)
        assertEquals(Reply.KEY, n.actions.single().remoteInputs.single().resultKey)

        // A message Ada sends herself from elsewhere clears the conversation's notification.
        send(Server.token("s-ada", Server.ADA_CSRF), "t1", "from my other device")
        until { talk("t1") == null }
    }

    @Test
    fun messagesRespectQuietModeMutedTalksSystemMessagesAndAreShownOncePerMin() {
        // g1 is muted before Push starts, so the stored config already holds it.
        Prefs(ctx).update { it.put("muted", JSONArray().put("g1")) }
        started()
        // The content is "m" followed by min, so min r1 shows as "mr1".
        fun message(min: String, talk: String, extra: JSONObject.() -> Unit = {}) = Server.emit(Server.ADA, "message_received",
            JSONObject().put("min", min).put("talk_id", talk).put("content", "m$min")
                .put("sender", JSONObject().put("pin", Server.BO).put("name", "Bo")).apply(extra))
        Push.quiet = true
        message("q1", "t1")
        // Gives Push time to handle q1 while quiet mode is still on.
        Thread.sleep(1000)
        Push.quiet = false
        message("s1", "t1") { put("system_type", 3) }
        message("r1", "t1")
        message("r1", "t1")
        message("q1", "t1")
        message("g1", "g1")
        // A muted talk still posts, but in the "silent" group.
        val muted = until { talk("g1") }
        assertEquals("silent", muted.group)
        // Only mr1 is shown: q1 is dropped while quiet and again when resent, the system message
        // s1 is dropped, and the second r1 adds nothing.
        assertEquals(listOf("mr1"), texts(talk("t1")!!))
    }

    @Test
    fun syncUpdatesTheStoredConfigClearsReadTalksAndRejoinsAtMostOnceInFiveSeconds() {
        val push = started()
        fun sync(action: String, data: JSONObject) = Server.emit(Server.ADA, "sync", JSONObject().put("action", action).put("data", data))
        sync("SETTINGS", JSONObject().put("settings", JSONObject().put("global_mute", true)))
        sync("TALK_PREFS", JSONObject().put("muted", JSONArray().put("t1")))
        sync("TALK_PREF", JSONObject().put("talk_id", "g1").put("muted", true))
        sync("TALK_PREF", JSONObject().put("talk_id", "t1").put("muted", false))
        // The muted set goes from {t1}, to {t1, g1}, to {g1} after the last TALK_PREF.
        until { Prefs.muted(Prefs(ctx).config!!) == setOf("g1") }
        assertTrue(Prefs(ctx).config!!.getJSONObject("settings").getBoolean("global_mute"))

        // Called directly; t1 is no longer muted, so a notification is expected.
        push.message(JSONObject().put("talk_id", "t1").put("content", "x").put("sender", JSONObject().put("pin", Server.BO)))
        assertNotNull(talk("t1"))
        sync("READ", JSONObject().put("talk_id", "t1").put("unread", 0))
        until { talk("t1") == null }

        val before = Server.seen("push_rejoin").size
        sync("DM_CREATED", JSONObject())
        Server.emit(Server.ADA, "group_update_required", JSONObject())
        // DM_CREATED and group_update_required each ask for a rejoin, but within five seconds only
        // one push_rejoin may reach the server.
        until { Server.seen("push_rejoin").size > before }
        // Gives a second rejoin time to show before the count is checked.
        Thread.sleep(1000)
        assertEquals(before + 1, Server.seen("push_rejoin").size)
    }

    @Test
    fun aCallOfferIsKeptWithItsIceUntilTheCallerCancelsAndTheOngoingCallTakesTheForeground() {
        val push = started()
        val got = CopyOnWriteArrayList<Pair<String, JSONObject>>()
        val bo = peer("s-bo", listOf("call_reject"), got)
        bo.emit("call_offer", JSONObject().put("to", Server.ADA).put("offer", JSONObject().put("sdp", "v=0")))
        bo.emit("call_ice", JSONObject().put("to", Server.ADA).put("candidate", "c1"))
        // The call kept in Push.call collects the ICE candidates that follow the offer.
        until { Push.call?.optJSONArray("ice")?.length() == 1 }
        assertEquals(Server.BO, Push.call!!.getString("from"))
        assertEquals("v=0", Push.call!!.getJSONObject("offer").getString("sdp"))
        bo.emit("call_cancel", JSONObject().put("to", Server.ADA))
        until { Push.call == null }

        push.ongoing("Bo", "/media/bo.png", 1000L)
        // While a call is ongoing, the foreground notification has id 2; ongoingEnd brings back id
        // 1.
        until { shadowOf(push).lastForegroundNotificationId == 2 }
        push.ongoingEnd()
        assertEquals(1, shadowOf(push).lastForegroundNotificationId)
        // Hung up from the notification: the page hears it.
        val page = Page(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        page.post("""{"type":"call","id":1}""")
        // The page's call request is answered first, so the later hangup arrives as an event of
        // its own.
        page.reply(1)
        Reply().onReceive(ctx, Intent(Reply.HANGUP))
        assertNotNull(page.await { it.optString("event") == "hangup" })

        // Declined from the notification: the caller hears call_reject.
        bo.emit("call_offer", JSONObject().put("to", Server.ADA).put("offer", JSONObject()))
        until { Push.call }
        Reply().onReceive(ctx, Intent(Reply.DECLINE).putExtra(Reply.FROM, Server.BO))
        // DECLINE clears the call within onReceive itself, before any wait.
        assertNull(Push.call)
        // Bo's socket must receive call_reject naming Ada as its sender.
        assertEquals(Server.ADA, until { got.firstOrNull { it.first == "call_reject" } }.second.getString("from"))
    }

    @Test
    fun forceLogoutClearsTheConfigAndStopsAndABadSessionCookieIsRefused() {
        val push = started()
        Server.emit(Server.ADA, "force_logout", JSONObject())
        until { Prefs(ctx).config == null }
        push.onDestroy()
        // The service was destroyed by hand, so stop must not destroy it again.
        service = null

        Push.start(ctx)
        // With the config cleared, Push.start starts nothing.
        assertNull(shadowOf(ctx).nextStartedService)
        configure()
        CookieManager.getInstance().setCookie(Server.LIVE, "session=wrong")
        val refused = Robolectric.buildService(Push::class.java).create().startCommand(0, 1).get()
        // A session the server refuses makes the service stop itself.
        until { shadowOf(refused).isStoppedBySelf }
        refused.onDestroy()

        // A "ws" outside the app's origins opens no socket.
        CookieManager.getInstance().setCookie(Server.LIVE, "session=s-ada")
        Prefs(ctx).update { it.put("ws", "wss://elsewhere.example") }
        val before = Server.seen("app_version").size
        val elsewhere = Robolectric.buildService(Push::class.java).create().startCommand(0, 1)
        // The check is that nothing happens, so a fixed wait stands in place of until.
        Thread.sleep(2000)
        assertEquals(before, Server.seen("app_version").size)
        elsewhere.destroy()
    }

    @Test
    fun appUpdateFetchesTheApkChecksItsDigestCommitsAnInstallerSessionAndAsksTheUser() {
        // The shadow keeps its sessions with the installer that the package manager hands out.
        fun sessions() = ctx.packageManager.packageInstaller.allSessions
        Server.apps.mkdirs()
        val apk = File(Server.apps, "prono-46.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        Server.call("/_run/publish")
        // The bytes change after publishing: the digest no longer matches and nothing is installed.
        apk.writeBytes(ByteArray(4096) { 1 })
        started()
        Server.emit(Server.ADA, "app_update", JSONObject().put("code", 46))
        Thread.sleep(2000)
        assertEquals(0, sessions().size)

        val manifest = Server.call("/_run/publish")
        // After republishing, the manifest's sha256 is the lowercase hex SHA-256 of the file's
        // current bytes.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }, manifest.getString("sha256"))
        Server.emit(Server.ADA, "app_update", JSONObject().put("code", 46))
        val session = until { sessions().singleOrNull() }
        // The committed session installs the app's own package.
        assertEquals(ctx.packageName, session.appPackageName)

        // The installer asks for the user's confirmation, shown on the visible activity.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        Updater.Installed().onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        until { shadowOf(app).nextStartedActivity?.takeIf { it.action == confirm.action } }
        // Once the confirmation is handed to the visible activity, Updater no longer holds it as
        // waiting.
        assertNull(Updater.waiting)
    }

    @Test
    fun anInlineReplyIsSentAndClearsItsNotificationAndAnEmptyOrFailedOneRepostsIt() {
        started()
        Server.emit(Server.ADA, "message_received", JSONObject().put("min", "rp1").put("talk_id", "t1").put("content", "hi")
            .put("sender", JSONObject().put("pin", Server.BO).put("name", "Bo")))
        until { talk("t1") }
        // Dismissed: the next message starts a fresh conversation.
        Reply().onReceive(ctx, Intent(Reply.DISMISS).putExtra(Reply.TALK, "t1"))
        Server.emit(Server.ADA, "message_received", JSONObject().put("min", "rp2").put("talk_id", "t1").put("content", "next")
            .put("sender", JSONObject().put("pin", Server.BO).put("name", "Bo")))
        // After the dismissal, the next message starts a conversation that holds only "next".
        until { talk("t1")?.takeIf { texts(it) == listOf("next") } }
        fun reply(text: String): Intent {
            val intent = Intent(ctx, Reply::class.java).setAction(Reply.REPLY).putExtra(Reply.TALK, "t1")
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(Reply.KEY).build()), intent,
                Bundle().apply { putCharSequence(Reply.KEY, text) })
            return intent
        }
        Reply().onReceive(ctx, reply("   "))
        // A reply of only spaces sends nothing and leaves the notification in place.
        assertNotNull(talk("t1"))

        Prefs(ctx).update { it.put("pronal_token", "expired") }
        ctx.sendBroadcast(reply("lost"))
        // sendBroadcast runs the receiver only when the main looper is idled; the sleep gives the
        // failing send time to finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1500)
        assertNotNull(until { talk("t1") })

        Prefs(ctx).update { it.put("pronal_token", Server.token("s-ada", Server.ADA_CSRF)) }
        ctx.sendBroadcast(reply("see you"))
        until { talk("t1") == null }
        val sent = Server.call("/_run/seen").getJSONArray("messages")
        assertEquals("see you", sent.getJSONObject(sent.length() - 1).getString("content"))
        // The server's last stored message is the reply, sent as Ada.
        assertEquals(Server.ADA, sent.getJSONObject(sent.length() - 1).getJSONObject("sender").getString("pin"))
    }
}
