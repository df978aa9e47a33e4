package pr.com.prono.android

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings

/**
 * Device-brand background survival. Deep links into the brand's hidden
 * settings are tried per the build brand; within each step the first one
 * that launches wins. The MIUI AutoStart test reflects the hidden AppOps code.
 */
object Oem {
    // The brand gates only pick which candidates get tried; on MIUI the live
    // AppOps test decides whether to ask for autostart at all
    private val brand = Build.MANUFACTURER.lowercase()

    private val xiaomi = brand in setOf("", "redmi", "poco")
    private val huawei = brand in setOf("", "honor")
    private val oppo = brand in setOf("oppo", "realme", "oneplus")
    private val vivo = brand in setOf("vivo", "")
    private val asus = brand == "asus"

    private fun component(pkg: String, cls: String) = Intent().setComponent(ComponentName(pkg, cls))

    // The hidden MIUI AutoStart opcode, read reflectively; null when the
    // platform hides it
    private fun miuiAutostart(app: MainActivity): Boolean? =
        runCatching {
            val ops = app.getSystemService(AppOpsManager::class.java)
            val method = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, String::class.java,
            )

            (method.invoke(ops, 10008, Process.myUid(), app.packageName) as Int) == AppOpsManager.MODE_ALLOWED
        }.getOrNull()

    private fun autostart(app: MainActivity): List<Intent> {
        if (xiaomi) {
            // AutoStart ON => nothing to ask for
            if (miuiAutostart(app) == true) { return emptyList() }

            return listOf(
                component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            )
        }
        if (huawei) {
            return listOf(
                component("", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                component("", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                component("", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
                component("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            )
        }
        if (oppo) {
            return listOf(
                component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                component("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            )
        }
        if (vivo) {
            return listOf(
                component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                component("", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                component("", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            )
        }
        if (asus) { return listOf(component("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")) }

        // Stock Android and other OEMs: nothing to gate
        return emptyList()
    }

    // OEM popup suppression: the app's notification settings pages
    private fun popup(app: MainActivity): List<Intent> {
        // Other brands do not need it
        if (!xiaomi && !huawei && !oppo && !vivo) { return emptyList() }

        // The channel page first, the app page behind it
        return listOf(
            Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", app.packageName)
                .putExtra("android.provider.extra.CHANNEL_ID", "messages"),
            Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", app.packageName),
        )
    }

    private fun background(app: MainActivity): List<Intent> {
        // MIUI gets its own permission editor for the app, with a plain
        // App Info fallback
        if (xiaomi) {
            return listOf(
                Intent("miui.intent.action.APP_PERM_EDITOR")
                    .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                    .putExtra("extra_pkgname", app.packageName),
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}")),
            )
        }

        // Everyone else: nothing
        return emptyList()
    }

    fun setup(app: MainActivity) {
        if (app.prefs.oemAsked) {
            return
        }

        app.prefs.oemAsked = true

        val steps = listOf(autostart(app), popup(app), background(app)).filter { it.isNotEmpty() }

        run(app, steps, 0)
    }

    // Steps run one after another: the next one starts from the launch
    // callback, or once none of a step's intents could be launched
    private fun run(app: MainActivity, steps: List<List<Intent>>, i: Int) {
        if (i >= steps.size) {
            return
        }

        attempt(steps, i, app, 0)
    }

    private fun attempt(steps: List<List<Intent>>, i: Int, app: MainActivity, choice: Int) {
        if (choice >= steps[i].size) {
            run(app, steps, i + 1)

            return
        }

        if (!app.tryLaunch(steps[i][choice]) { _ ->
                run(app, steps, i + 1)
            }
        ) {
            attempt(steps, i, app, choice + 1)
        }
    }
}
