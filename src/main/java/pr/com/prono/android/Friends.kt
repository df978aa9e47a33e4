/*
 * Shows a native friends list over the web view and reports what the user does there through the
 * reply proxy. handle() gets each web message on the UI thread: "open" builds the screen, "data"
 * and "avatars" replace the model, and update() then shows the rows for the selected tab. The
 * add-friend dialog lives inside the open screen's dialog host, and its send button stays disabled
 * until an "added" reply comes back. cover() drops the screen behind the web view without removing
 * it, and close() clears every view reference and the avatar cache.
 */
package pr.com.prono.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.content.res.ColorStateList

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.JavaScriptReplyProxy

import com.google.android.material.tabs.TabLayout

import org.json.JSONObject

import kotlin.math.min

// Native friends screen, driven by JSON messages from the web page and
// reporting user actions back through the reply proxy.
class Friends(private val app: MainActivity) {
    /**
     * Non-null only while the screen is open; back(), cover(), addFriend() and close() all check
     * it first.
     */
    private var screen: View? = null
    /**
     * The add-friend view while it is shown; addFriend() will not open a second one.
     */
    private var dialog: View? = null
    /**
     * The proxy from the most recent message; emit() drops events until one has arrived.
     */
    private var proxy: JavaScriptReplyProxy? = null
    /**
     * Slide duration and easing come from the "slide" array. They start as 0 ms and linear, and
     * they carry over to later opens whose message has no valid array.
     */
    private var slideMs = 0L
    private var curve = PathInterpolator(0f, 0f, 1f, 1f)
    /**
     * True while the web view is drawn over the screen; back() then returns false, and cover()
     * uses it to skip repeated requests.
     */
    private var covered = false
    private var theme = FriendsTheme(null)
    private var labels = JSONObject()
    private var model: FriendsModel? = null
    /**
     * Avatar bitmaps keyed by pin, passed to FriendsModel so rows can show them; emptied by
     * close().
     */
    private val icons = HashMap<String, Bitmap>()
    /**
     * Tab index, reset to 1 (the "online" tab) on every open.
     */
    private var selectedTab = 1
    private var tabs: TabLayout? = null
    private var list: RecyclerView? = null
    private var friendAdapter: FriendsAdapter? = null
    private var pendingBadge: TextView? = null
    /**
     * Layouts are inflated with a Material Components theme, whatever theme the activity uses.
     */
    private val themeContext by lazy {
        ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_NoActionBar)
    }
    /**
     * Can be null, so every keyboard call uses ?.
     */
    private val keyboard
        get() = app.getSystemService(InputMethodManager::class.java)

    /**
     * Truncates toward zero; at density 2.75, dp(6) is 16.5 and becomes 16 px.
     */
    private fun dp(value: Int) = (value * app.resources.displayMetrics.density).toInt()

    fun handle(msg: JSONObject, proxy: JavaScriptReplyProxy) {
        this.proxy = proxy
        // Views are touched for every action, so all handling runs on the UI thread; unknown
        // actions do nothing.
        app.runOnUiThread {
            when (msg.optString("action")) {
                "open" -> open(msg)
                "data" -> {
                    // A loading message clears the model, which makes update() hide the tabs and
                    // list until real data arrives.
                    model = if (msg.optBoolean("loading")) null else FriendsModel.parse(msg.optJSONArray("friends"), icons)
                    update()
                }
                "avatars" -> {
                    // An empty or undecodable value removes that pin's avatar instead of keeping a
                    // stale one.
                    msg.optJSONObject("avatars")?.let { values ->
                        values.keys().forEach { pin -> bitmap(values.optString(pin))?.let { icons[pin] = it } ?: icons.remove(pin) }
                    }
                    // With no model yet, the icons are still stored and get picked up by the next
                    // "data" parse.
                    model = model?.withAvatars(icons)
                    update()
                }
                "added" -> if (msg.optBoolean("ok")) dismiss() else dialog?.findViewById<View>(R.id.widget_friends_add_send)?.isEnabled = true
                "cover" -> cover(msg.optBoolean("on"))
                "close" -> close(true)
            }
        }
    }

    /**
     * The same extra object gets "event" and "kind" written into it; errors from postMessage are
     * swallowed.
     */
    private fun emit(kind: String, extra: JSONObject = JSONObject()) {
        val port = proxy ?: return
        extra.put("event", "friends").put("kind", kind)
        app.runOnUiThread { runCatching { port.postMessage(extra.toString()) } }
    }

    /**
     * Returns true only when an uncovered screen handled the press: an open dialog is dismissed
     * first, otherwise the screen slides out and "closed" is sent.
     */
    fun back(): Boolean = screen?.takeIf { !covered }?.also { if (dialog != null) dismiss() else { close(true); emit("closed") } } != null

    /**
     * Null or empty input gives null; bad Base64 throws and is caught, and bytes that are not an
     * image also give null.
     */
    private fun bitmap(data: String?) = data.orEmpty().takeIf(String::isNotEmpty)?.let {
        runCatching { Base64.decode(it, Base64.DEFAULT).let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } }.getOrNull()
    }

    /**
     * Expects [ms, x1, y1, x2, y2]; for example [250, 0.2, 0, 0, 1] gives a 250 ms slide on that
     * cubic curve. Arrays shorter than five leave the old values in place.
     */
    private fun slide(msg: JSONObject) = msg.optJSONArray("slide")?.takeIf { it.length() >= 5 }?.let {
        slideMs = it.optDouble(0).toLong()
        curve = PathInterpolator(it.optDouble(1).toFloat(), it.optDouble(2).toFloat(), it.optDouble(3).toFloat(), it.optDouble(4).toFloat())
    }

    private fun open(msg: JSONObject) {
        // Removes any earlier screen at once, with no animation, which also empties the avatar
        // cache.
        close(false)
        slide(msg)
        theme = FriendsTheme(msg.optJSONObject("colors"))
        labels = msg.optJSONObject("strings") ?: JSONObject()
        selectedTab = 1
        val iconData = msg.optJSONObject("icons")
        val artData = msg.optJSONObject("art")
        fun art(source: JSONObject?, name: String) = bitmap(source?.optString(name))
        // Tab illustrations keyed by tab position; missing ones are left out.
        val friendsArt = FriendsArt(
            art(iconData, "home"),
            listOf(0 to "all", 1 to "online", 2 to "pending")
                .mapNotNull { (index, name) -> art(artData, name)?.let { index to it } }
                .toMap(),
        )
        // Inflated with root for layout params but not attached; it is added after the theme and
        // tabs are applied.
        val view = LayoutInflater.from(themeContext).inflate(R.layout.widget_friends_list, app.root, false)
        view.setBackgroundColor(theme.surface)
        view.findViewById<View>(R.id.friends_bar).setBackgroundColor(theme.elevated)
        view.findViewById<View>(R.id.friends_bar_line).setBackgroundColor(theme.line)
        view.findViewById<TextView>(R.id.friends_title).also { it.setTextColor(theme.text); it.text = labels.optString("title") }
        view.findViewById<ImageButton>(R.id.friends_back).also {
            it.setImageBitmap(art(iconData, "back"))
            it.setColorFilter(theme.secondary, PorterDuff.Mode.SRC_IN)
            it.background = theme.pressable()
            it.setOnClickListener { close(true); emit("closed") }
        }
        view.findViewById<ImageButton>(R.id.friends_add_button).also {
            it.setImageBitmap(art(iconData, "add"))
            it.setColorFilter(theme.secondary, PorterDuff.Mode.SRC_IN)
            it.background = theme.pressable()
            it.setOnClickListener { addFriend() }
            it.tooltipText = labels.optString("add_title")
        }
        val friends = FriendsAdapter(theme, friendsArt, labels, { pin -> emit("pick", JSONObject().put("pin", pin)) }, { addFriend() })
        view.findViewById<RecyclerView>(R.id.friends_list_recycler).also {
            it.layoutManager = LinearLayoutManager(themeContext)
            it.adapter = friends
        }
        screen = view; list = view.findViewById(R.id.friends_list_recycler); friendAdapter = friends
        view.findViewById<TabLayout>(R.id.friends_tabs).also { layout ->
            tabs = layout
            // Selected tabs use the text color and the rest use the muted color.
            val colors =
                ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                    intArrayOf(theme.text, theme.muted),
                )
            layout.setTabTextColors(colors)
            layout.setSelectedTabIndicatorColor(theme.accent)
            listOf("all", "online", "pending", "blocked").forEachIndexed { index, value ->
                layout.newTab().also { tab ->
                    if (index == 2) {
                        // The pending tab shows a count badge next to its title.
                        LayoutInflater.from(layout.context).inflate(R.layout.widget_friends_tab_badged, layout, false).also { badged ->
                            badged.findViewById<TextView>(R.id.friends_tab_badged_text).also { title ->
                                title.setTextColor(colors)
                                title.text = labels.optString(value)
                            }
                            badged.findViewById<TextView>(R.id.friends_tab_badged_count).also { count ->
                                count.setTextColor(theme.onAccent)
                                count.background = theme.rounded(theme.accent, dp(8).toFloat())
                                pendingBadge = count
                            }
                            tab.customView = badged
                            tab.contentDescription = labels.optString(value)
                        }
                    } else {
                        tab.text = labels.optString(value)
                    }
                    // Added without selecting, so the listener fires only once the real selection
                    // happens below.
                    layout.addTab(tab, false)
                }
            }
            layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) { selectedTab = tab.position; update(); list?.scrollToPosition(0) }
                override fun onTabUnselected(tab: TabLayout.Tab) = Unit
                override fun onTabReselected(tab: TabLayout.Tab) = Unit
            })
            // Selecting tab 1 after the listener is attached runs onTabSelected, which sets
            // selectedTab and refreshes the list.
            layout.getTabAt(selectedTab)?.select()
        }
        update()
        app.root.addView(view)
        // Starts one root width to the right and slides to 0 using the slide duration and curve.
        view.translationX = app.root.width.toFloat()
        view.animate().translationX(0f).setDuration(slideMs).setInterpolator(curve)
        // Hides any keyboard the web page had open.
        keyboard?.hideSoftInputFromWindow(app.web.windowToken, 0)
    }

    private fun update() {
        val data = model
        // A null model means nothing has loaded yet, so the tabs and list stay hidden.
        val gone = if (data == null) View.GONE else View.VISIBLE
        tabs?.visibility = gone
        list?.visibility = gone
        if (data == null) return
        // Rows are picked by the model for the selected tab index.
        friendAdapter?.submitList(data.rows(selectedTab))
        // The pending badge is hidden at zero and otherwise shows the count.
        pendingBadge?.visibility = if (data.pendingCount == 0) View.GONE else View.VISIBLE
        pendingBadge?.text = data.pendingCount.toString()
    }

    private fun addFriend() {
        // Needs an open screen to host the dialog; calls made while a dialog is up are ignored.
        val layout = screen?.findViewById<FrameLayout>(R.id.friends_dialog_host) ?: return
        if (dialog != null) return
        val view = LayoutInflater.from(themeContext).inflate(R.layout.widget_friends_add, layout, false)
        // A tap on the dimmed area around the panel closes the dialog.
        view.setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.widget_friends_add_panel).also {
            it.background = theme.rounded(theme.elevated, dp(8).toFloat())
            it.clipToOutline = true
            it.layoutParams = it.layoutParams.apply {
                // Capped at 360 dp. At density 3 on a 1080 px root with no padding, 1080 - 144 =
                // 936 is below 1080, so the width is 936 px.
                width = min(app.root.width - app.root.paddingLeft - app.root.paddingRight - dp(48), dp(360))
            }
        }
        view.findViewById<TextView>(R.id.widget_friends_add_title).also { it.setTextColor(theme.text); it.text = labels.optString("add_title") }
        listOf(R.id.widget_friends_add_title_line, R.id.widget_friends_add_entry_line).forEach { view.findViewById<View>(it).setBackgroundColor(theme.line) }
        view.findViewById<View>(R.id.widget_friends_add_underline).setBackgroundColor(theme.accent)
        val input = view.findViewById<EditText>(R.id.widget_friends_add_text_edit).also {
            it.setTextColor(theme.text)
            it.setHintTextColor(theme.muted)
            it.hint = labels.optString("placeholder")
        }
        // The enabled state guards against double sends: the button stays disabled until an
        // "added" reply that is not ok turns it back on.
        fun send() { view.findViewById<TextView>(R.id.widget_friends_add_send).takeIf { field -> field.isEnabled }?.also { button -> button.isEnabled = false; emit("add", JSONObject().put("text", input.text.toString())) } }
        view.findViewById<TextView>(R.id.widget_friends_add_send).also {
            it.text = labels.optString("add")
            it.setTextColor(theme.onAccent)
            it.background = theme.rounded(theme.accent, dp(6).toFloat())
            it.setOnClickListener { send() }
        }
        // Consumes only the send action, so other editor actions keep their default handling.
        input.setOnEditorActionListener { _, action, _ -> (action == EditorInfo.IME_ACTION_SEND).also { if (it) send() } }
        view.findViewById<TextView>(R.id.widget_friends_add_cancel).also {
            it.setTextColor(theme.text)
            it.background = theme.pressable()
            it.text = labels.optString("cancel")
            it.setOnClickListener { dismiss() }
        }
        layout.addView(view)
        layout.visibility = View.VISIBLE
        dialog = view
        input.requestFocus()
        // Posted so the keyboard request runs after the new view is attached and has focus.
        input.post { keyboard?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT) }
    }

    private fun dismiss() {
        val view = dialog ?: return
        // Cleared before the views are touched, so calls made again during teardown return early.
        dialog = null
        keyboard?.hideSoftInputFromWindow(view.windowToken, 0)
        (view.parent as? ViewGroup)?.apply { removeView(view); visibility = View.GONE }
    }

    /**
     * Covering drops the screen under the web view and uncovering brings it back; the current
     * state is needed, so calls that repeat it are ignored.
     */
    private fun cover(on: Boolean) {
        val view = screen ?: return
        if (covered == on) return
        covered = on
        // Uncovering restores the elevation and the white web background.
        if (!on) { view.translationZ = 0f; app.web.setBackgroundColor(0xFFFFFFFF.toInt()); return }
        // Cancels a slide that is still running and snaps the screen into place so it sits still
        // behind the web content.
        view.animate().cancel()
        view.translationX = 0f
        keyboard?.hideSoftInputFromWindow(view.windowToken, 0)
        // A transparent web background lets the page be drawn over the screen.
        app.web.setBackgroundColor(0)
        app.web.postVisualStateCallback(0, object : WebView.VisualStateCallback() {
            // Waits until the web view has drawn its next frame. The screen is lowered only if it
            // is still covered and has not been replaced or closed in the meantime.
            override fun onComplete(id: Long) { if (covered && screen === view) view.translationZ = -1f }
        })
    }

    /**
     * Clears every view reference and the model, so later messages do not touch the removed views.
     */
    fun close(animate: Boolean = false) {
        val view = screen ?: return
        dismiss()
        screen = null
        tabs = null
        list = null
        friendAdapter = null
        pendingBadge = null
        model = null
        // Brings back the white web background that covering had made transparent.
        if (covered) app.web.setBackgroundColor(0xFFFFFFFF.toInt())
        covered = false
        icons.clear()
        // Stops a slide-in that is still running before the slide-out starts or the view is
        // removed.
        view.animate().cancel()
        if (!animate) { app.root.removeView(view); return }
        // The view is taken out of root only after it has slid one full width to the right.
        view.animate().translationX(view.width.toFloat()).setDuration(slideMs).setInterpolator(curve).withEndAction { app.root.removeView(view) }
    }
}
