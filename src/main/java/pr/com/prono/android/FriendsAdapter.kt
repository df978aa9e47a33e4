/*
 * Turns a list of FriendsModel rows into a RecyclerView list with two holder types: Item for
 * relationship rows and Empty for the empty-state row. getItemViewType picks the type from the
 * row's class, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * holder and calls its configure. Theme colours, artwork and the JSONObject strings are applied
 * once when a holder is created, and per-row data is set on every bind. Taps leave through the
 * pick and gather callbacks, and Diff lets ListAdapter match relationship rows by pin across
 * updates.
 */
package pr.com.prono.android

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.view.isGone
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * The friends list: one row per relationship, plus an empty-state row whose
 * [ViewFlipper] shows the child for the current tab.
 */
class FriendsAdapter(
    private val theme: FriendsTheme,
    private val art: FriendsArt,
    private val strings: JSONObject,
    private val pick: (String) -> Unit,
    private val gather: () -> Unit,
) : ListAdapter<FriendsModel.Row, RecyclerView.ViewHolder>(Diff) {

    override fun getItemViewType(position: Int) = if (getItem(position) is FriendsModel.Row.Empty) TYPE_EMPTY else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_EMPTY)
            Empty(inflater.inflate(R.layout.widget_friends_list_adapter_item_empty, parent, false))
        else
            Item(inflater.inflate(R.layout.widget_friends_list_adapter_item, parent, false))
    }

    /**
     * The safe casts mean a holder of the wrong type is left unbound instead of throwing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is FriendsModel.Row.Relationship -> (holder as? Item)?.configure(row.item)
            is FriendsModel.Row.Empty -> (holder as? Empty)?.configure(row.tab)
        }
    }

    private inner class Empty(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The empty layout's root view must be a ViewFlipper, or this cast throws when the holder
         * is created.
         */
        private val flipper = view as ViewFlipper

        init {
            // Each empty-state image paired with its key in art.empty.
            listOf(R.id.friends_list_item_empty_no_friends to 0, R.id.friends_list_item_empty_no_online to 1, R.id.friends_list_item_empty_no_request to 2).forEach { (id, index) ->
                (view.findViewById(id) as ImageView).apply {
                    // SRC_IN paints theme.secondary only over the bitmap's opaque pixels, so the
                    // illustration keeps its shape but takes the theme colour.
                    setColorFilter(theme.secondary, PorterDuff.Mode.SRC_IN)
                    // A missing key in art.empty yields null, which is passed on to the ImageView
                    // as is.
                    setImageBitmap(art.empty[index])
                }
            }
            // optString returns an empty string for an absent key, so a missing entry leaves the
            // label blank instead of throwing.
            listOf(
                R.id.friends_list_item_empty_all_text to "empty_all",
                R.id.friends_list_item_empty_online_text to "empty_online",
                R.id.friends_list_item_empty_pending_text to "empty_pending",
                R.id.friends_list_item_empty_blocked_text to "empty_blocked",
            ).forEach { (id, key) -> (view.findViewById(id) as TextView).apply { setTextColor(theme.muted); text = strings.optString(key) } }
            (view.findViewById(R.id.friends_list_item_empty_invite) as TextView).apply {
                text = strings.optString("gather_crew")
                setTextColor(theme.onAccent)
                // The 6 dp corner radius is converted to pixels; at density 2.0 it becomes 12 px.
                background = theme.rounded(theme.accent, 6 * resources.displayMetrics.density)
                setOnClickListener { gather() }
            }
        }

        fun configure(tab: Int) {
            // The tab value is used directly as the child index, so the order of the flipper's
            // children in the layout must match the tab numbering.
            flipper.displayedChild = tab
        }
    }

    private inner class Item(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar = view.findViewById<ImageView>(R.id.friends_list_item_avatar)
        private val presence = view.findViewById<View>(R.id.friends_list_item_presence)
        private val name = view.findViewById<TextView>(R.id.friends_list_item_name)
        private val game = view.findViewById<TextView>(R.id.friends_list_item_game)
        private val mutual = listOf(
            view.findViewById<TextView>(R.id.friends_list_item_mutual_1),
            view.findViewById<TextView>(R.id.friends_list_item_mutual_2),
            view.findViewById<TextView>(R.id.friends_list_item_mutual_3),
            view.findViewById<TextView>(R.id.friends_list_item_mutual_4),
        )

        /**
         * Styling here does not depend on the row, so it runs once per holder and not on each
         * rebind.
         */
        init {
            view.background = theme.pressable()
            name.setTextColor(theme.text)
            game.setTextColor(theme.muted)
            view.findViewById<View>(R.id.friends_list_item_divider).setBackgroundColor(theme.line)
            // The avatar is clipped to the outline of its circular background, which rounds square
            // bitmaps.
            avatar.outlineProvider = ViewOutlineProvider.BACKGROUND
            avatar.clipToOutline = true
            avatar.background = theme.circle(theme.hover)
            mutual.forEach {
                it.setTextColor(theme.text)
                it.background = theme.circle(theme.overlay)
            }
        }

        fun configure(item: FriendsModel.Item) {
            // The listener is replaced on every bind, so a recycled row reports the pin of the
            // item it currently shows.
            itemView.setOnClickListener { pick(item.pin) }
            name.text = item.name
            // Pending requests (3 incoming, 4 outgoing) show their direction instead of activity.
            val sequence: CharSequence = when (item.relationshipType) {
                3 -> strings.optString("incoming")
                4 -> strings.optString("outgoing")
                else -> SpannableStringBuilder(item.verb).apply {
                    if (item.what.isNotEmpty()) {
                        append(' ')
                        val start = length
                        append(item.what)
                        setSpan(StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            game.text = sequence
            // If both verb and what are empty, the line is hidden instead of left blank.
            game.isGone = sequence.isEmpty()

            // Converts the 2 dp stroke to pixels; toInt truncates, so density 1.5 gives 3 px and
            // 2.625 gives 5 px.
            val ring = (2 * itemView.resources.displayMetrics.density).toInt()
            presence.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(ring, theme.ring(item.ring))
            }
            presence.alpha = if (item.ring == "unknown") 0.6f else 1f

            if (item.avatar != null) {
                // The filter is cleared because a recycled view may still carry the tint set for
                // the placeholder branch.
                avatar.clearColorFilter()
                avatar.setImageBitmap(item.avatar)
            } else {
                avatar.setColorFilter(theme.secondary, PorterDuff.Mode.SRC_IN)
                avatar.setImageBitmap(art.avatar)
            }

            // Only four slots exist, so pins past the fourth are not shown, and slots without a
            // pin are hidden.
            mutual.forEachIndexed { slot, view ->
                val pin = item.mutual.getOrNull(slot)
                view.isGone = pin == null
                view.text = pin
            }
        }
    }

    private object Diff : DiffUtil.ItemCallback<FriendsModel.Row>() {
        /**
         * Relationship rows count as the same item when their pins match, so a changed name or
         * status is treated as an update. Other rows compare by equality, so an Empty row with a
         * different tab counts as a different item.
         */
        override fun areItemsTheSame(old: FriendsModel.Row, new: FriendsModel.Row) =
            if (old is FriendsModel.Row.Relationship && new is FriendsModel.Row.Relationship) old.item.pin == new.item.pin else old == new

        /**
         * Relies on the rows' equals to detect any change in the shown fields.
         */
        override fun areContentsTheSame(old: FriendsModel.Row, new: FriendsModel.Row) = old == new
    }

    private companion object {
        const val TYPE_ITEM = 0
        const val TYPE_EMPTY = 1
    }
}
