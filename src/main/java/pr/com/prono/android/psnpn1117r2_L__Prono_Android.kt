package pr.com.prono.android

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject
import java.io.File

/** Turns pushed packets into chat messages, using the day keys stored in the files under
 * disk/store, indexed by their tags. */
class psnpn1117r2_L__Prono_Android(private val ctx: Context, private val pin: String,
                      private val login: psnpn1117r2_ud9_a__The_Bearer_Token) {
    private class Where(val talk: String, val day: String, val key: ByteArray)
    private val store = File(File(ctx.filesDir, "disk"), "store")
    private val prefix = "psnpn1117r2_day_keys_"
    private var tags = mapOf<String, Where>()
    private val sync = Any()
    private var builtAt = 0L

    /** Indexes every stored day key by its tag; unreadable files and keys are skipped. */
    private fun build() {
        // The map is filled outside the lock and swapped in whole, so readers never see a
        // half-built index.
        val map = HashMap<String, Where>()
        (store.listFiles { f -> f.isFile && f.name.startsWith(prefix) } ?: emptyArray()).forEach { f ->
            val talk = f.name.removePrefix(prefix)
            val saved = runCatching { J.obj(J.parse(f.readText())) }.getOrNull()
                ?: return@forEach
            saved.forEach { (day, keyText) ->
                val key = Hex.unb64(J.str(keyText)) ?: return@forEach
                // only eight-digit day entries are keys
                if (day.matches(Regex("^\\d{8}$")))
                    // The index key is the base64 of the tag derived from talk, day and key.
                    map[Hex.b64(MoveCipher.tag(talk, day, key))] = Where(talk, day, key) }
        }
        synchronized(sync) { tags = map; builtAt = SystemClock.elapsedRealtime() } }

    /** Rebuilds the index when any of the given tags is not known yet. */
    fun want(list: List<String>) {
        // tags is only ever replaced, never changed, so this key set stays consistent after the
        // lock is released.
        val known = synchronized(sync) { tags.keys }
        if (list.any { it !in known }) build()
    }

    /** An unknown tag triggers a rebuild, at most once every five seconds. */
    private fun where(tag: String): Where? =
        synchronized(sync) { tags[tag] }
            ?: if (SystemClock.elapsedRealtime() - synchronized(sync) { builtAt } < 5_000) null
               else { build(); synchronized(sync) { tags[tag] } }

    /**
     * A name stored in Prefs wins. Otherwise the name card is opened under each online key, and a
     * name found this way is remembered. With no name, the result is "".
     */
    private fun name(of: String): String = Prefs.name(ctx, of) ?: login.nameCard(of)?.let { sealed ->
        psnpn1117r2_ud9_ufa__The_Certificate.onlineKeys().firstNotNullOfOrNull { cert ->
            val name_card = J.get(sealed, "name_card") ?: sealed
            psnpn1117r2_open_statement(name_card, "name_card", cert)?.let {
                // "" is not null, so a card for another pin ends the search over keys without a
                // name.
                if (J.str(it["pin"]) != of) ""
                else J.str(it["name_useres"])?.also { name -> Prefs.remember(ctx, of, name) } ?: "" } } ?: "" }.orEmpty()

    /** Opens a carried move with its day key and hands a "send" from another pin to [Push]
     * as a chat message. */
    fun packet(packet: ByteArray) {
        val carrying = psnpn1117r2_Z_b__Carrying.parse(packet) ?: return
        val door_done = where(carrying.tag) ?: return
        // The key found for the tag must also belong to the packet's day.
        if (door_done.day != carrying.day) return
        val open_move = MoveCipher.openMove(
            packet.copyOfRange(60, packet.size),
            carrying.day, door_done.key, door_done.talk) ?: return
        // Only "send" moves from other pins become messages; the user's own moves are ignored.
        if (J.str(open_move.move["kind"]) != "send" || open_move.pin == pin) return
        val body = (J.obj(open_move.move["body"]) ?: emptyMap())
        // Without a Push instance, the message is dropped.
        Push.instance?.message(JSONObject()
            .put("talk_id", door_done.talk).put("chatId", door_done.talk).put("min", J.str(open_move.move["id"]))
            .put("sender", JSONObject().put("pin", open_move.pin).put("name", name(open_move.pin)))
            .put("content", J.str(body["content"]) ?: "").put("system_type", 0))
    }

}
