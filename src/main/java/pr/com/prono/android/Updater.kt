package pr.com.prono.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONObject

// Keep the app current from the server: fetch the server's manifest, verify
// the file against its sha256 and its code, and hand it to the system installer.
object Updater {
    /**
     * Guards against a second download starting while one is still running; it is cleared when the
     * worker thread ends.
     */
    @Volatile private var busy = false

    // An update only ever moves forward, and only when the manifest agrees.
    fun update(ctx: Context, code: Int) {
        val c = ctx.applicationContext
        if (code <= 45 || busy) return
        val base = Prefs(c).live ?: return
        busy = true
        Thread {
            runCatching {
                val man = JSONObject(String(Web.get(base, "/app/manifest-android.json", false)))
                // The manifest must also name a code above 45. A missing code reads as 0, so the
                // update stops.
                if (man.optInt("code") <= 45) return@runCatching
                val name = man.getString("file")
                // A file name containing a slash or backslash is refused, so the request stays a
                // single name under /app/.
                if (name.contains('/') || name.contains('\\')) return@runCatching
                val data = Web.get(base, "/app/" + Uri.encode(name), false)
                val sum = MessageDigest.getInstance("SHA-256").digest(data)
                    .joinToString("") { "%02x".format(it) }
                // The digest is lowercase hex and is compared ignoring case. A mismatch drops the
                // download before anything is written.
                if (!sum.equals(man.optString("sha256"), ignoreCase = true)) return@runCatching
                val dir = File(c.cacheDir, "update").apply { mkdirs() }
                // Each update overwrites the same cache file.
                val apk = File(dir, "update.apk").apply { writeBytes(data) }
                install(c, apk)
            }
            // This runs whether the block succeeded or threw, because runCatching swallows the
            // failure.
            busy = false
        }.start()
    }

    // Writes the APK into an installer session and commits it; the result
    // comes back to Installed.
    private fun install(c: Context, apk: File) {
        val pi = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(c.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= 31)
                // From API 31 the install may go ahead without asking. Otherwise the result comes
                // back as a request for the user's confirmation.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = pi.createSession(params)
        pi.openSession(id).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                FileInputStream(apk).use { it.copyTo(out) }
                // Flushes the written bytes to the session before it is committed.
                session.fsync(out)
            }
            // Using the session id as the request code gives each session its own PendingIntent.
            // It must be mutable so the installer can add its status extras.
            val done = PendingIntent.getBroadcast(
                c, id, Intent(c, Installed::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            session.commit(done.intentSender)
        }
    }

    // The installer's confirmation screen, held until it can be shown.
    @Volatile var waiting: Intent? = null

    class Installed : BroadcastReceiver() {
        // When the installer needs the user's confirmation, keep its intent
        // and show it on the visible activity, if any.
        override fun onReceive(ctx: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return
            val ask = (if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else
                @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)) ?: return
            // Kept even when no activity is visible, so resume can show it later.
            waiting = ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MainActivity.visible?.let { visible -> visible.runOnUiThread { resume(visible) } }
        }
    }

    // Shows the waiting confirmation, first asking for the permission to
    // install unknown apps if it is not granted yet.
    fun resume(app: MainActivity) {
        val ask = waiting ?: return
        // Cleared before launching, so a confirmation is shown at most once.
        waiting = null
        if (!app.packageManager.canRequestPackageInstalls()) {
            app.launch(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${app.packageName}")
                )
            ) {
                // If the permission is still missing after the settings screen, the confirmation
                // is dropped.
                if (app.packageManager.canRequestPackageInstalls())
                    runCatching { app.startActivity(ask) }
            }
        } else runCatching { app.startActivity(ask) }
    }
}
