package pr.com.prono.android

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject

/** The social lists reduced to plain values.  Parsing and filtering live here, away
 *  from any view. */
class FriendsModel(private val items: List<Item>) {

    data class Item(
        val pin: String,
        val name: String,
        /** 1 friend, 3 incoming request, 4 outgoing request, 2 blocked. */
        val relationshipType: Int,
        val presence: String,
        val ring: String,
        val verb: String,
        val what: String,
        val mutual: List<String>,
        val avatar: Bitmap?
    )

    sealed class Row {
        data class Relationship(val item: Item) : Row()

        /** The empty state for a tab. */
        data class Empty(val tab: Int) : Row()
    }

    /**
     * Only incoming requests are counted. Outgoing ones appear on the pending tab but do not add
     * to this number.
     */
    val pendingCount: Int = items.count { it.relationshipType == TYPE_INCOMING }

    fun rows(tab: Int): List<Row> {
        // Any tab value other than the first three shows blocked entries. An item whose type
        // matches none of the four constants, such as a missing "type" read as 0, is never shown.
        val visible = items.filter { item ->
            when (tab) {
                TAB_ALL -> item.relationshipType == TYPE_FRIEND
                TAB_ONLINE -> item.relationshipType == TYPE_FRIEND && item.presence in ONLINE
                TAB_PENDING -> item.relationshipType == TYPE_INCOMING
                        || item.relationshipType == TYPE_OUTGOING
                else -> item.relationshipType == TYPE_BLOCKED
            }
        }
        // A tab with no matches still yields one row, so the returned list is never empty.
        if (visible.isEmpty()) return listOf(Row.Empty(tab))
        // sortedBy is stable, so outgoing requests move below the rest and the input order is
        // otherwise kept.
        return visible
            .sortedBy { if (it.relationshipType == TYPE_OUTGOING) 1 else 0 }
            .map { Row.Relationship(it) }
    }

    /** The same relationships with their portraits taken from [avatars]; a pin missing
     *  from the map leaves no avatar. */
    fun withAvatars(avatars: Map<String, Bitmap>) =
        FriendsModel(items.map { it.copy(avatar = avatars[it.pin]) })

    companion object {
        const val TAB_ALL = 0
        const val TAB_ONLINE = 1
        const val TAB_PENDING = 2
        const val TAB_BLOCKED = 3

        const val TYPE_FRIEND = 1
        const val TYPE_BLOCKED = 2
        const val TYPE_INCOMING = 3
        const val TYPE_OUTGOING = 4

        private val ONLINE = setOf("online", "away", "dnd")

        /** Entries that are not objects are skipped. */
        fun parse(a: JSONArray?, avatars: Map<String, Bitmap>): FriendsModel {
            val items = ArrayList<Item>()
            if (a != null) for (i in 0 until a.length()) {
                // Non-object entries are skipped, and a null array gives an empty model.
                val o = a.optJSONObject(i) ?: continue
                items.add(item(o, avatars))
            }
            return FriendsModel(items)
        }

        private fun item(o: JSONObject, avatars: Map<String, Bitmap>): Item {
            val mutualJson = o.optJSONArray("mutual")
            val pin = o.optString("pin")
            // Missing string fields become empty strings, and a missing "mutual" array gives an
            // empty list.
            return Item(
                pin = pin,
                name = o.optString("name"),
                relationshipType = o.optInt("type"),
                presence = o.optString("presence"),
                ring = o.optString("ring"),
                verb = o.optString("verb"),
                what = o.optString("what"),
                mutual = if (mutualJson == null) emptyList()
                else (0 until mutualJson.length()).map { shortName(mutualJson.optString(it)) },
                avatar = avatars[pin]
            )
        }

        /** The first letter of each word; other non-space characters are kept and
         *  start a new word.  Whitespace is dropped. */
        private fun shortName(name: String): String {
            // Example: "Ada Lovelace" gives "AL", "Jean-Luc Picard" gives "J-LP", and an empty
            // name gives "".
            val b = StringBuilder()
            var start = true
            for (c in name) {
                if (c.isWhitespace()) {
                    start = true
                } else if (c.isLetter()) {
                    if (start) b.append(c)
                    start = false
                } else {
                    b.append(c)
                    start = true
                }
            }
            return b.toString()
        }
    }
}
