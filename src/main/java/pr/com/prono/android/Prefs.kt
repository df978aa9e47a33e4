package pr.com.prono.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local state kept in the "push" preferences: the live host, the cached
 * config and the flags of dialogs already shown.
 */
class Prefs(context: Context) {
    /**
     * The application context keeps these preferences from holding on to a short-lived Activity
     * context.
     */
    private val sp = context.applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE)

    /** The live host, as stored; null = none. */
    var live: String?
        get() = sp.getString("live", null)
        set(v) { sp.edit().putString("live", v).apply() }

    // The cached config; null if there is none or it is not valid JSON.
    var config: JSONObject?
        get() = sp.getString("config", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(v) { sp.edit().putString("config", v?.toString()).apply() }

    /**
     * Stores [fresh] as the config, keeping the stored groups that [fresh]
     * lacks; the groups of [fresh] replace the stored ones.
     */
    fun merge(fresh: JSONObject) {
        // Starts from the stored groups, or an empty set when there is no readable stored config.
        val groups = config?.optJSONObject("groups") ?: JSONObject()
        fresh.optJSONObject("groups")?.let { g ->
            g.keys().forEach { slug -> groups.put(slug, g.optString(slug)) }
        }
        // This changes the caller's [fresh] object itself: its "groups" is replaced by the merged
        // set before it is stored.
        fresh.put("groups", groups)
        config = fresh
    }

    fun update(block: (JSONObject) -> Unit) {
        // Does nothing when there is no readable config. The block gets a freshly parsed copy, and
        // its changes are saved only by the reassignment.
        config?.let { block(it); config = it }
    }

    /**
     * Removes only the config. The live host, the dialog flags and the names file stay.
     */
    fun clear() { sp.edit().remove("config").apply() }

    var exemptAsked: Boolean
        get() = sp.getBoolean("exempt_asked", false)
        set(v) { sp.edit().putBoolean("exempt_asked", v).apply() }

    /** Whether the OEM notice was already shown. */
    var oemAsked: Boolean
        get() = sp.getBoolean("oem_asked", false)
        set(v) { sp.edit().putBoolean("oem_asked", v).apply() }

    companion object {
        // Local names by pin. They live in their own file so they
        // survive clear().
        private fun names(ctx: Context) =
            ctx.applicationContext.getSharedPreferences("names", Context.MODE_PRIVATE)

        /**
         * A stored empty string reads as null, the same as no entry.
         */
        fun name(ctx: Context, pin: String): String? =
            names(ctx).getString(pin, null)?.takeIf { it.isNotEmpty() }

        fun remember(ctx: Context, pin: String, name: String) {
            if (pin.isEmpty() || name.isEmpty()) return
            val p = names(ctx)
            // Writes only when the value differs, which avoids a needless preferences write.
            if (p.getString(pin, null) != name) p.edit().putString(pin, name).apply()
        }

        /** The set of muted slugs of a config. */
        fun muted(c: JSONObject): Set<String> =
            (c.optJSONArray("muted") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }
    }
}
