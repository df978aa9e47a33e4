package pr.com.prono.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import org.json.JSONObject

// The actions offered on notifications: an inline reply, hanging up a live call, declining a ringing one,
// and dismissing a message notification.
class Reply : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Unknown actions are ignored.
            REPLY -> reply(context, intent)
            HANGUP -> Bridge.hangup()
            // Without a running Push instance the call notification is simply ended.
            DECLINE -> intent.getStringExtra(FROM)?.let { caller ->
                Push.instance?.decline(caller) ?: Notify.endCall(context)
            }
            // Without a talk extra nothing is forgotten.
            DISMISS -> intent.getStringExtra(TALK)?.let(Notify::forget)
        }
    }

    private fun reply(context: Context, intent: Intent) {
        val talk = intent.getStringExtra(TALK) ?: return
        // The text is trimmed, so a whitespace-only reply counts as empty.
        val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY)?.toString()?.trim().orEmpty()
        // Without a stored config the reply is dropped without reposting.
        val config = Prefs(context).config ?: return
        val url = config.optString("pronal_api")
        val token = config.optString("pronal_token")
        // Nothing is sent in this case; the notification is posted again so the reply is not lost.
        if (text.isEmpty() || url.isEmpty() || token.isEmpty()) {
            Notify.repost(context, talk)
            return
        }
        // goAsync buys the receiver time for the network call; on success the notification is cleared,
        // otherwise it is posted again so the reply can be retried.
        val pending = goAsync()
        Thread {
            // A network error, an unparseable response or a missing or false success flag all
            // count as not sent.
            val sent = runCatching {
                JSONObject(
                    Web.pronalPost(
                        url,
                        "/messages.php?action=send",
                        token,
                        mapOf("talk_id" to talk, "content" to text),
                    ),
                ).optBoolean("success")
            }.getOrDefault(false)
            if (sent) Notify.clear(context, talk) else Notify.repost(context, talk)
            // runCatching keeps a failed post from skipping this; without finish the pending
            // broadcast is held until the system gives up on it.
            pending.finish()
        }.start()
    }

    companion object {
        const val REPLY = "pr.com.prono.android.REPLY"
        const val HANGUP = "pr.com.prono.android.HANGUP"
        const val DECLINE = "pr.com.prono.android.DECLINE"
        const val DISMISS = "pr.com.prono.android.DISMISS"

        const val KEY = "reply"
        const val TALK = "talk"
        const val FROM = "from"
    }
}
