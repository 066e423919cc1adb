/*
 * Reads the phone's notification, battery and background state into a DeliveryState, and opens a
 * system settings screen for a chosen DeliverySetting. Each read call builds a fresh snapshot from
 * system services and PushRuntime. open builds an ordered list of candidate intents for the
 * setting, appends this app's details screen, and starts the first one that resolves to an
 * activity on this device.
 */
package ru.dratador.app.push

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/** Log tag of the push code; keep it stable so log filters on it keep matching. */
private const val TAG = "QuestCardsPush"

/**
 * Reads the delivery environment and opens the matching system screen.
 */
internal object DeliveryEnvironment {
    /** Manufacturer screens that manage app autostart. */
    private val vendorComponents = listOf(
        ComponentName(
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity",
        ),
        ComponentName(
            "",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        ),
        ComponentName(
            "com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        ),
        ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        ComponentName(
            "com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        ),
        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        ComponentName("", "com.meizu.safe.security.SHOW_APPSEC"),
        ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
    )

    /**
     * A system service that is unavailable counts in favour of delivery: notifications are taken
     * as enabled, the battery exemption as granted, and background activity as unrestricted.
     */
    fun read(context: Context): DeliveryState {
        val manager = context.getSystemService(NotificationManager::class.java)
        val power = context.getSystemService(PowerManager::class.java)
        val activity = context.getSystemService(ActivityManager::class.java)
        // A channel that has not been created yet counts as enabled; only importance NONE marks it
        // as off.
        val channel = manager?.getNotificationChannel(NotificationChannelKind.TASKS.id)
        // The background restriction check is skipped below Android P because
        // ActivityManager.isBackgroundRestricted only exists from that level.
        return DeliveryState(
            notificationsEnabled = manager?.areNotificationsEnabled() ?: true,
            channelEnabled = channel == null ||
                channel.importance != NotificationManager.IMPORTANCE_NONE,
            backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                activity?.isBackgroundRestricted == true,
            ignoringBatteryOptimisations = power?.isIgnoringBatteryOptimizations(context.packageName) ?: true,
            pushProvider = PushRuntime.provider,
            pushTokenObtained = PushRuntime.tokenObtained,
            pushTokenFailure = PushRuntime.tokenFailure,
            manufacturer = Build.MANUFACTURER.orEmpty(),
        )
    }

    /**
     * Opens a system settings screen for one deficiency.
     *
     * Tries the most specific screens first and falls back to this app's own
     * details screen. A failure is only logged.
     */
    fun open(context: Context, setting: DeliverySetting) {
        // The app details screen goes last, so every setting has a final fallback, including
        // APP_DETAILS with its empty list. The resolveActivity filter drops screens this device
        // does not have, such as vendor components from other manufacturers.
        val intent = (intents(context, setting) + appDetails(context))
            .firstOrNull { it.resolveActivity(context.packageManager) != null }
        // Reached only when not even the app details screen resolves; the person sees nothing and
        // only a warning is logged.
        if (intent == null) {
            Log.w(TAG, "не нашлось ни одного экрана настроек для $setting")
            return
        }
        // NEW_TASK is needed because the context need not be an Activity. startActivity can still
        // throw after resolving, for example when a screen is not exported, so the failure is
        // caught and logged.
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { Log.w(TAG, "не открылся экран настроек $setting", it) }
    }

    /**
     * Each list is ordered from most to least specific, and that order is the order in which open
     * tries the intents.
     */
    private fun intents(context: Context, setting: DeliverySetting): List<Intent> = when (setting) {
        DeliverySetting.APP_NOTIFICATIONS -> listOf(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        )
        // Some devices have no per-channel settings screen, so the app-level notification screen
        // follows as the fallback.
        DeliverySetting.CHANNEL -> listOf(
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, NotificationChannelKind.TASKS.id),
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        )
        DeliverySetting.BATTERY -> listOf(
            // Asks for the exemption directly; the fallback is the system list
            // of battery optimisation exemptions.
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.fromParts("package", context.packageName, null)),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )
        DeliverySetting.APP_DETAILS -> emptyList()
        // This produces one explicit intent per manufacturer screen, tried in the listed order;
        // usually at most one resolves on a given phone.
        DeliverySetting.VENDOR_AUTOSTART -> vendorComponents
            .map { component -> Intent().setComponent(component) }
    }

    /**
     * The package URI opens this app's own details page rather than the list of all apps.
     */
    private fun appDetails(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
}
