/*
 * Asks a now-or-later question in a dialog and reports the choice through done exactly once; the
 * shared open flag lets only one dialog show at a time, and a second call, or one with empty text
 * or labels, gets false at once.
 */
package pr.com.prono.android

import android.app.Activity
import android.app.AlertDialog
import java.util.concurrent.atomic.AtomicBoolean

/** One question on the screen at a time; cancelling the dialog counts as "later". */
object psnpn1117r2_I_d__Out_of_Sync {
    private val open = AtomicBoolean(false)
    fun ask(activity: Activity, title: String, text: String,
            now: String, later: String,
            done: (sync_de: Boolean) -> Unit) {
        if (text.length == 0 || now.length == 0 || later.length == 0) { done(false); return }
        if (!open.compareAndSet(false, true)) { done(false); return }
        activity.runOnUiThread {
            val answered = AtomicBoolean(false)
            fun answer(sync_de: Boolean) {
                // A button and the cancel listener can both fire; only the first answer clears
                // open and calls done.
                if (!answered.compareAndSet(false, true)) return
                open.set(false); done(sync_de)
            }
            try {
                AlertDialog.Builder(activity)
                    .apply { if (title.length > 0) setTitle(title) }
                    .setMessage(text)
                    .setPositiveButton(now) { _, _ -> answer(true) }
                    .setNegativeButton(later) { _, _ -> answer(false) }
                    .setOnCancelListener { answer(false) }
                    .show()
            } catch (_: Throwable) { answer(false) }
        }
    }
}
