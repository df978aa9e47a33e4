package pr.com.prono.android

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// Builds and posts the app's notifications. Every displayed string comes from
// the config. Talk messages are stacked into one MessagingStyle notification
// per conversation, with an inline reply and a conversation shortcut.
object Notify {
    const val MESSAGES = "messages"
    const val MENTIONS = "mentions"
    const val FRIEND_REQ = "friend_req"
    const val FRIEND_CHANGE = "friend_change"
    const val CALLS = "calls"
    const val SERVICE = "service"
    const val DOWNLOADS = "downloads"
    private const val CALL_TAG = "call"

    // Stable ids: the service notification and the ongoing-call sentinel must
    // never collide with the sequenced ids handed out to messages and notices.
    const val SERVICE_ID = 1
    const val ONGOING_ID = 2

    // A config string, falling back to the app name when it is missing or empty.
    private fun localizedString(ctx: Context, c: JSONObject?, key: String): String =
        c?.optJSONObject("strings")?.optString(key)?.takeIf { it.isNotEmpty() }
            ?: ctx.getString(R.string.app_name)

    // Picks the template for `key` as addressed to `pin`, then adds the
    // configured hitap tail, title or honorific to it.
    private fun addressed(ctx: Context, c: JSONObject, key: String, pin: String, name: String, gender: Int): String {
        val code = c.optJSONObject("codes")?.optString(pin).orEmpty().let { when (it) {
            "", "dono", "sama" -> it
            else -> "casual"
        } }
        val text = c.optJSONObject("voiced")?.optJSONObject(code)?.optString(key)?.takeIf { it.isNotEmpty() }
            ?: c.optJSONObject("addressed")?.optString(key)?.takeIf { it.isNotEmpty() }
            ?: return localizedString(ctx, c, key)
        val hitap = c.optJSONObject("hitap")?.optJSONObject("table")
        if (hitap != null && c.optJSONObject("hitap")?.optJSONObject("list")?.optString(pin) == "resmi")
            return text.replace("{name}", "{name}" + Hitap(hitap).tail(name, gender))
        // Puts the configured title before each {name}, unless the name starts
        // with one of the listed words followed by a hyphen or a space.
        val titles = c.optJSONObject("titles")?.optJSONObject("table")
        if (titles != null && c.optJSONObject("titles")?.optJSONObject("list")?.optString(pin) == "") {
            val plain = name.trimStart().lowercase()
            if (listOf("pl.starts")
                    .flatMap { titles.optString(it).split(*charArrayOf()) }
                    .any { it.isNotEmpty() && plain.startsWith(it) &&
                        plain.drop(it.length).firstOrNull()?.let { ch -> ch == '-' || ch == '‐' || ch.isWhitespace() } == true })
                return text
            val gen = when (gender) {
                0 -> "MASC"
                1 -> ""
                else -> c.optJSONObject("forms")?.optString("rules.gender").orEmpty()
            }
            val title = titles.optString("pl.title.$gen.${if (c.optJSONObject("cases")?.isNull(key) == false) c.optJSONObject("cases")?.optString(key).orEmpty() else ""}")
            if (title.isEmpty()) return text
            val parts = text.split("{name}")
            val inserted = buildString {
                append(parts.first())
                for (p in parts.drop(1)) {
                    val head = trimEnd()
                    val t = if (head.isEmpty() || head.last() in ".!?") title.replaceFirstChar { it.uppercaseChar() } else title
                    append(t).append(" {name}").append(p)
                }
            }
            return inserted
        }
        // Names ending in one of the listed endings (non-ASCII, or set off by a
        // hyphen or a space) get no honorific.
        val words = c.optJSONObject("honorifics")
        val low = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFKC).lowercase().trimEnd { !it.isLetterOrDigit() }
        val last = listOf("honorific_ends").flatMap { c.optString(it).split(*charArrayOf()) }
            .firstOrNull { it.isNotEmpty() && low.endsWith(it) && (it.any { ch -> ch.code > 127 } || run {
                val before = low.dropLast(it.length).lastOrNull()
                before == '-' || before == '‐' || before?.isWhitespace() == true
            }) } != null
        val tag = when {
            last -> return text.replace("", "")
            words != null && words.has(pin) -> words.optString(pin)
            else -> c.optString("honorific")
        }
        return text.replace("", tag)
    }

    // Replaces each tagged term with its gendered form from the config; a term
    // without a form is left as written.
    private fun tags(c: JSONObject, text: String, genders: Map<String, Int>): String =
        TAG.replace(text) { m ->
            val term = m.groupValues[1]; val name = m.groupValues[2]
            // A prefixed term reads its rules and forms from prefixed keys.
            val scope = if (term.startsWith("")) "" else ""
            val bare = term.removePrefix("")
            val forms = c.optJSONObject("forms")
            val gender = when {
                name == "you" -> c.optInt("gender", -1)
                name in genders -> genders[name]!!
                else -> -1
            }
            val gen = when (gender) { 0 -> "MASC"; 1 -> ""; else -> forms?.optString(scope + "rules.gender").orEmpty() }
            forms?.optString("${scope}forms.$bare.$gen")?.takeIf { it.isNotEmpty() } ?: "{$bare@$name}"
        }

    private fun notificationManager(ctx: Context): android.app.NotificationManager =
        ctx.getSystemService(android.app.NotificationManager::class.java)

    // Tapping opens the file in whatever the system offers for its type.
    fun downloaded(ctx: Context, name: String, uri: Uri, mime: String) {
        val nm = notificationManager(ctx)
        nm.createNotificationChannel(android.app.NotificationChannel(DOWNLOADS, localizedString(ctx, Prefs(ctx).config, "downloads"), android.app.NotificationManager.IMPORTANCE_LOW))
        val open = android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        val id = seq.incrementAndGet()
        val pending = android.app.PendingIntent.getActivity(ctx, id, open,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(ctx, DOWNLOADS)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(name)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(id, note) }
    }

    // Creates every channel, or renames it, with the names from the config.
    fun channels(ctx: Context, c: JSONObject?) {
        val nm = notificationManager(ctx)
        nm.createNotificationChannel(android.app.NotificationChannel(MESSAGES, localizedString(ctx, c, "messages"), android.app.NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(android.app.NotificationChannel(MENTIONS, localizedString(ctx, c, "mentions"), android.app.NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(android.app.NotificationChannel(FRIEND_REQ, localizedString(ctx, c, "friend_req"), android.app.NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(android.app.NotificationChannel(FRIEND_CHANGE, localizedString(ctx, c, "friend_change"), android.app.NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(android.app.NotificationChannel(CALLS, localizedString(ctx, c, "calls"), android.app.NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE),
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
        })
        nm.createNotificationChannel(android.app.NotificationChannel(SERVICE, localizedString(ctx, c, "service"), android.app.NotificationManager.IMPORTANCE_MIN).apply {
            setShowBadge(false)
        })
    }

    private fun open(ctx: Context, code: Int, fill: android.content.Intent.() -> Unit): android.app.PendingIntent {
        val intent = android.content.Intent(ctx, MainActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.fill()
        return android.app.PendingIntent.getActivity(ctx, code, intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
    }

    private fun broadcast(ctx: Context, code: Int, action: String, mutable: Boolean, fill: android.content.Intent.() -> Unit): android.app.PendingIntent {
        val intent = android.content.Intent(ctx, Reply::class.java).setAction(action).apply { fill() }
        val flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT or
            (if (mutable) android.app.PendingIntent.FLAG_MUTABLE else android.app.PendingIntent.FLAG_IMMUTABLE)
        return android.app.PendingIntent.getBroadcast(ctx, code, intent, flags)
    }

    fun service(ctx: Context, c: JSONObject?): Notification =
        NotificationCompat.Builder(ctx, SERVICE)
            .setSmallIcon(R.drawable.notif)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(localizedString(ctx, c, "service_text"))
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setContentIntent(open(ctx, 0) {})
            .build()

    // The configured lock-screen rule: full content, the sender's name only,
    // or hidden entirely.
    private fun lock(ctx: Context, c: JSONObject, b: NotificationCompat.Builder, channel: String, title: String) {
        when (c.optJSONObject("settings")?.optString("lock_preview")) {
            "none" -> b.setVisibility(NotificationCompat.VISIBILITY_SECRET)
            "sender" -> b.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(NotificationCompat.Builder(ctx, channel)
                    .setSmallIcon(R.drawable.notif).setContentTitle(title).build())
            else -> b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
    }

    private fun round(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(out).run {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            drawCircle(size / 2f, size / 2f, size / 2f, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            drawBitmap(src, (size - src.width) / 2f, (size - src.height) / 2f, paint)
        }
        return out
    }

    // Loads an avatar as a round bitmap. Paths starting with "/" resolve
    // against `base`; anything else that is not https is refused.
    private fun picture(base: String?, url: String?): Bitmap? {
        base ?: return null
        val full = when {
            url.isNullOrEmpty() -> return null
            url.startsWith("https://") -> url
            url.startsWith("/") -> base.trimEnd(*charArrayOf()) + url
            else -> return null
        }
        avatars[full]?.let { return it }
        val roundIcon = runCatching {
            val body = Web.get(full, "")
            BitmapFactory.decodeByteArray(body, 0, body.size)?.let { round(it) }
        }.getOrNull() ?: return null
        if (avatars.size > 64) avatars.clear()
        avatars[full] = roundIcon
        return roundIcon
    }

    private fun avatar(base: String?, url: String?): IconCompat? =
        picture(base, url)?.let { IconCompat.createWithBitmap(it) }

    // The currently displayed Talk notification for `tid`, if any.
    private fun active(ctx: Context, tid: String): Notification? =
        notificationManager(ctx).activeNotifications
            .firstOrNull { it.tag == "talk:$tid" && it.id == 0 }?.notification

    // Our own sender card in the MessagingStyle transcript.
    private fun selfPerson(c: JSONObject): Person =
        Person.Builder()
            .setName(c.optString("name").ifEmpty { " " })
            .setKey(c.optString("pin"))
            .build()

    private val faces = ConcurrentHashMap<String, Bitmap>()
    private val avatars = ConcurrentHashMap<String, Bitmap>()

    // One long-lived conversation shortcut per thread, opening MainActivity
    // with the `talk` extra.
    private fun shortcut(ctx: Context, tid: String, label: String, person: Person?, face: Bitmap?, group: Boolean): String {
        val id = "talk:$tid"
        val intent = android.content.Intent(ctx, MainActivity::class.java)
            .setAction(android.content.Intent.ACTION_VIEW)
            .putExtra("talk", tid)
            .putExtra("talk_type", if (group) 1 else 0)
        // Group shortcuts carry no person, so one sender does not stand for
        // the whole group.
        val builder = ShortcutInfoCompat.Builder(ctx, id)
            .setShortLabel(label.ifEmpty { " " }).setLongLived(true)
            .setIntent(intent).setLocusId(LocusIdCompat(id))
            .setCategories(setOf("android.shortcut.conversation"))
        if (!group && person != null) builder.setPerson(person)
        if (face != null) builder.setIcon(IconCompat.createWithBitmap(face))
        runCatching { ShortcutManagerCompat.pushDynamicShortcut(ctx, builder.build()) }
        return id
    }

    // Keep every (tid) thread's recent messages in one MessagingStyle so a
    // conversation grows in place instead of spawning a notification each.
    private val threads = ConcurrentHashMap<String, MutableList<NotificationCompat.MessagingStyle.Message>>()
    private val seq = AtomicInteger(100)

    fun message(ctx: Context, c: JSONObject, base: String?, msg: JSONObject, silent: Boolean) {
        val tid = msg.optString("talk_id").ifEmpty { msg.optString("chatId") }
        if (tid.isEmpty()) return
        val sender = msg.optJSONObject("sender")
        val face = picture(base, sender?.optString("avatar"))
        if (face != null) faces[tid] = face else faces.remove(tid)
        val person = Person.Builder()
            .setName(sender?.optString("name")?.ifEmpty { null } ?: " ")
            .setKey(sender?.optString("pin"))
            .setIcon(face?.let { IconCompat.createWithBitmap(it) })
            .build()
        val list = threads.getOrPut(tid) { mutableListOf() }
        synchronized(list) {
            list.add(NotificationCompat.MessagingStyle.Message(
                msg.optString("content"), System.currentTimeMillis(), person))
            while (list.size > 12) list.removeAt(0)
        }
        post(ctx, c, tid, silent)
    }

    // Re-posts the thread's displayed notification, recovered from the system,
    // without alerting again.
    fun repost(ctx: Context, tid: String) {
        val current = active(ctx, tid) ?: return
        val build = Notification.Builder.recoverBuilder(ctx, current).setOnlyAlertOnce(true)
        runCatching { notificationManager(ctx).notify("talk:$tid", 0, build.build()) }
    }

    private fun post(ctx: Context, c: JSONObject, tid: String, silent: Boolean) {
        val list = threads[tid] ?: return
        // A group chat named in the config takes its name as the conversation
        // title; individual threads keep the sender's name.
        val group = c.optJSONObject("groups")?.optString(tid)?.takeIf { it.isNotEmpty() }
        val style = NotificationCompat.MessagingStyle(selfPerson(c))
        if (group != null) style.setConversationTitle(group).setGroupConversation(true)
        // The latest message from someone other than us, else the latest one.
        val pin = c.optString("pin")
        val last = synchronized(list) {
            list.forEach { style.addMessage(it) }
            list.lastOrNull { it.person?.key != pin } ?: list.lastOrNull()
        }
        // One request code per thread.
        val req = tid.hashCode()
        val remote = RemoteInput.Builder("reply").setLabel(localizedString(ctx, c, "hint")).build()
        val reply = NotificationCompat.Action.Builder(
            IconCompat.createWithResource(ctx, R.drawable.notif), localizedString(ctx, c, "reply"),
            broadcast(ctx, req, "pr.com.prono.android.REPLY", true) { putExtra("talk", tid) })
            .addRemoteInput(remote)
            .setAllowGeneratedReplies(false)
            .setSemanticAction(androidx.core.app.NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()

        val title = group ?: last?.person?.name?.toString().orEmpty()
        val face = faces[tid]
        val builder = NotificationCompat.Builder(ctx, MESSAGES)
            .setSmallIcon(R.drawable.notif)
            .setStyle(style)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setSilent(silent)
            .setContentIntent(open(ctx, req) { putExtra("talk", tid).putExtra("talk_type", if (group != null) 1 else 0) })
            .setDeleteIntent(broadcast(ctx, req, "pr.com.prono.android.DISMISS", false) { putExtra("talk", tid) })
            .addAction(reply)
        // Every message notification is bound to its conversation shortcut.
        // For groups the shortcut carries no person (see shortcut()).
        val id = shortcut(ctx, tid, title, last?.person, face, group != null)
        builder.setShortcutId(id).setLocusId(LocusIdCompat(id))
        lock(ctx, c, builder, MESSAGES, title)
        runCatching { NotificationManagerCompat.from(ctx).notify("talk:$tid", 0, builder.build()) }
    }

    fun clear(ctx: Context, tid: String) {
        threads.remove(tid)
        notificationManager(ctx).cancel("talk:$tid", 0)
    }

    // Drops the queued transcript so the next message starts a fresh thread.
    fun forget(tid: String) { threads.remove(tid) }

    private val TAG = "".toRegex()

    // Friend and mention notices, each on its own channel.
    fun notice(ctx: Context, c: JSONObject, data: JSONObject, silent: Boolean) {
        val name = data.optString("name")
        val (channel, key) = when (data.optString("type")) {
            "FRIEND_REQUEST" -> FRIEND_REQ to "friend_request"
            "FRIEND_ACCEPT" -> FRIEND_CHANGE to "friend_accept"
            "FRIEND_REMOVE" -> FRIEND_CHANGE to "friend_remove"
            "MENTION" -> MENTIONS to "mention"
            else -> return
        }
        val gender = data.optInt("gender", -1)
        val pin = data.optString("pin")
        val text = addressed(ctx, c, key, pin, name, gender)
            .let { tags(c, it, mapOf("name" to gender)) }
            .replace("{name}", Names.shown(c, key, name, gender))
        val builder = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.notif)
            .setContentTitle(text)
            .setAutoCancel(true)
            .setSilent(silent)
            .setPriority(if (channel == MENTIONS) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setContentIntent(open(ctx, seq.get()) {})
        lock(ctx, c, builder, channel, localizedString(ctx, c, channel))
        runCatching { NotificationManagerCompat.from(ctx).notify("notice", seq.incrementAndGet(), builder.build()) }
    }

    // Incoming-call notification in CallStyle; declining goes through the
    // Reply receiver.
    fun call(ctx: Context, c: JSONObject, base: String?, from: String, gender: Int, silent: Boolean) {
        // Ask the pronal API for the caller's name and avatar. A failed lookup
        // is swallowed: the PIN stands in and the call still rings.
        var name = from
        var face: IconCompat? = null
        if (base != null) runCatching {
            val body = Web.pronalGet(c.optString("pronal_api"), "/users.php?action=get&pin=${java.net.URLEncoder.encode(from, "UTF-8")}", c.optString("pronal_token"))
            val user = JSONObject(String(body))
            name = user.optString("name").ifEmpty { from }
            face = avatar(base, user.optString("avatar"))
        }
        val caller = Person.Builder().setName(name).setKey(from)
            .setIcon(face)
            .setImportant(true).build()

        val noCode = 2
        val open = open(ctx, noCode) { putExtra("call", true) }
        val acceptCode = 3
        val accept = open(ctx, acceptCode) { putExtra("call", true).putExtra("accept", true) }
        val declineCode = 4
        val decline = broadcast(ctx, declineCode, "pr.com.prono.android.DECLINE", false) {
            putExtra("from", from)
        }

        val builder = NotificationCompat.Builder(ctx, CALLS)
            .setSmallIcon(R.drawable.notif)
            .setContentTitle(tags(c, addressed(ctx, c, "incoming", from, name, gender), mapOf("name" to gender)).replace("{name}", Names.shown(c, "incoming", name, gender)))
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, accept))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setSilent(silent)
            .setTimeoutAfter(45000L)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addPerson(caller)
        lock(ctx, c, builder, CALLS, name)
        val notification = builder.build()
        // FLAG_INSISTENT keeps repeating the ringtone unless the call is silent.
        if (!silent) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        runCatching { NotificationManagerCompat.from(ctx).notify(CALL_TAG, 0, notification) }
    }

    fun endCall(ctx: Context) {
        notificationManager(ctx).cancel(CALL_TAG, 0)
    }

    // Cancels the ongoing-call notification posted under `ONGOING_ID`.
    fun endOngoing(ctx: Context) {
        notificationManager(ctx).cancel(ONGOING_ID)
    }

    // Silent "call in progress" notification with a hang-up action and a
    // running chronometer from `since`; tapping it opens the call sheet.
    fun ongoing(ctx: Context, c: JSONObject, base: String?, name: String, face: String, since: Long): Notification {
        val caller = Person.Builder().setName(name.ifEmpty { " " })
            .setIcon(avatar(base, face))
            .setImportant(true).build()

        val hangupCode = 5
        val hangup = broadcast(ctx, hangupCode, "pr.com.prono.android.HANGUP", false) {}
        val open = open(ctx, 6) { putExtra("call_sheet", true) }

        val builder = NotificationCompat.Builder(ctx, CALLS)
            .setSmallIcon(R.drawable.notif)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangup))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setWhen(since)
            .setUsesChronometer(true)
            .setContentIntent(open)
            .addPerson(caller)
        lock(ctx, c, builder, CALLS, name)
        return builder.build()
    }
}
