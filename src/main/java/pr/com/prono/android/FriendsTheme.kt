package pr.com.prono.android

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import org.json.JSONObject

/** The palette and presence-ring colours, read from JSON colour arrays. */
class FriendsTheme(colors: JSONObject?) {
    /** An [r, g, b, a?] array; a missing or short array gives 0. */
    private fun color(o: JSONObject?, key: String): Int {
        val arr = o?.optJSONArray(key) ?: return 0
        if (arr.length() < 3) return 0
        // Color.argb takes alpha first. A missing fourth entry makes the colour opaque, and
        // missing channels read as 0.
        return Color.argb(arr.optInt(3, 255), arr.optInt(0), arr.optInt(1), arr.optInt(2))
    }

    val base = color(colors, "base")
    val surface = color(colors, "surface")
    val elevated = color(colors, "elevated")
    val overlay = color(colors, "overlay")
    val hover = color(colors, "hover")
    val active = color(colors, "active")
    val line = color(colors, "line")
    val text = color(colors, "text")
    val secondary = color(colors, "secondary")
    val muted = color(colors, "muted")
    val accent = color(colors, "accent")

    /** Text drawn on the accent colour: the base colour when the base is dark,
     *  otherwise the text colour. */
    val onAccent: Int = if (Color.luminance(base) < 0.5f) base else text

    /**
     * All four keys are always present, so a ring colour absent from the JSON reads as 0 rather
     * than the offline colour.
     */
    private val rings = mapOf(
        "online" to color(colors, "online"),
        "away" to color(colors, "away"),
        "dnd" to color(colors, "dnd"),
        "activity" to color(colors, "activity")
    )
    private val offline = color(colors, "offline")
    /**
     * Names outside the four keys, including "offline", use the offline colour.
     */
    fun ring(name: String): Int = rings[name] ?: offline

    fun pressable(): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(active))
        // States are matched in order and the empty set matches every state, so it must stay after
        // the pressed state.
        addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
    }

    fun circle(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    fun rounded(color: Int, radius: Float) = GradientDrawable().apply {
        cornerRadius = radius
        setColor(color)
    }
}
