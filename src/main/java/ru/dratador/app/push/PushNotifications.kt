package ru.dratador.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import ru.dratador.app.R

/**
 * System notifications for push events: their channels, posting them, and reading back the screen
 * a tapped one opens.
 *
 * A data message carries `job_id`, `kind`, `task_id`, `withdrawal_id` and a JSON `payload`; the
 * same keys travel as extras of the tap intent.
 */
object PushNotifications {
    /**
     * A fixed id, so each new summary replaces the previous one rather than stacking.
     */
    private const val SUMMARY_ID = 1

    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating an existing channel again does not reset the importance the user chose for it.
        NotificationChannelKind.entries.forEach { kind ->
            manager.createNotificationChannel(
                NotificationChannel(kind.id, kind.title, NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = kind.description },
            )
        }
    }

    /** The screen a notification tap asks for; any other intent opens the home screen. */
    fun route(intent: Intent?): PushRoute {
        // The summary's kind is empty but not null, so its tap still goes through
        // notificationRoute rather than straight to HOME.
        val kind = intent?.getStringExtra("kind") ?: return PushRoute.HOME
        return notificationRoute(
            kind,
            notificationPayload(intent.getStringExtra("payload")),
            intent.getStringExtra("task_id").orEmpty(),
            intent.getStringExtra("withdrawal_id").orEmpty(),
        )
    }

    /**
     * Posts one event on its kind's channel, unless the person routed that channel away from push
     * or the event was already announced.
     */
    fun show(context: Context, data: Map<String, String>) {
        val kind = data["kind"].orEmpty()
        val id = data["job_id"].orEmpty()
        // Checked before announceOnce, so a suppressed event is not recorded as announced.
        if (deliveryOf(NotificationRoutingStore(context).load(), kind) != NotificationDelivery.PUSH) return
        // A blank job_id skips this check, so such an event can be posted more than once.
        if (id.isNotBlank() && !AnnouncedEvents(context).announceOnce(id)) return
        val content = notificationContent(kind, notificationPayload(data["payload"]))
        val tap = tapIntent(context)
        // The whole data map rides along as extras, so route() can read kind, payload and ids back
        // on tap.
        data.forEach { (key, value) -> tap.putExtra(key, value) }
        // The same job_id gives the same id, so a repeat replaces its notification; without one,
        // events of one kind share an id.
        post(context, id.ifBlank { kind }.hashCode(), channelOf(kind), content.title, content.body, tap)
    }

    /** One notification for a backlog of [count] events; its tap opens the notification centre. */
    fun showSummary(context: Context, count: Int) {
        post(
            context,
            SUMMARY_ID,
            NotificationChannelKind.TASKS,
            "КвестКарта",
            "Ещё новых событий: $count",
            tapIntent(context).putExtra("kind", ""),
        )
    }

    /**
     * When there is no launcher intent, a bare ACTION_MAIN for the package is used.
     */
    private fun tapIntent(context: Context): Intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)

    private fun post(
        context: Context,
        id: Int,
        channel: NotificationChannelKind,
        title: String,
        body: String,
        tap: Intent,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The notification id is also the PendingIntent request code, so notifications with
        // different ids keep their own extras; FLAG_UPDATE_CURRENT refreshes the extras for a
        // reused id.
        val notification = Notification.Builder(context, channel.id)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    id,
                    tap,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        manager.notify(id, notification)
    }
}

/**
 * The screen for a notification: its task or withdrawal first, then by kind. A kind this build
 * doesn't know opens the notification centre.
 */
fun notificationRoute(
    kind: String,
    payload: NotificationPayload,
    taskId: String,
    withdrawalId: String,
): PushRoute = when {
    // Order matters: a task id wins over any kind, so an event with a task id and a chest in its
    // payload still opens TASKS.
    taskId.isNotBlank() || kind.startsWith("TASK_") -> PushRoute.TASKS
    withdrawalId.isNotBlank() || kind.startsWith("WITHDRAWAL_") -> PushRoute.WITHDRAWALS
    kind == "CHEST_GRANTED" || payload.chestId.isNotBlank() -> PushRoute.CHESTS
    kind == "SET_COMPLETED" -> PushRoute.COLLECTION
    kind == "ACHIEVEMENT_EARNED" -> PushRoute.ACHIEVEMENTS
    kind in listOf("LEVEL_UP", "CHILD_LEVEL_UP", "STREAK_MILESTONE", "STREAK_AT_RISK", "BOSS_DEFEATED") ->
        PushRoute.PROGRESS
    kind in listOf("REDEMPTION_REQUESTED", "REWARD_FULFILLED", "REWARD_DECLINED") -> PushRoute.REWARDS
    // Known kinds without a screen of their own open HOME; unknown ones fall through to
    // NOTIFICATIONS.
    kind in ALL_NOTIFICATION_KINDS -> PushRoute.HOME
    else -> PushRoute.NOTIFICATIONS
}

/** Events beyond this many in one check share a summary notification. */
private const val SINGLE_ANNOUNCEMENTS = 3

/**
 * Splits [count] new events into how many are announced one by one and how many the summary
 * counts.
 */
fun announcementPlan(count: Int): Pair<Int, Int> {
    // For example, 5 events give 3 singles and 2 in the summary; 2 events give 2 and 0; 0 gives 0
    // and 0.
    val singles = minOf(count, SINGLE_ANNOUNCEMENTS)
    return singles to count - singles
}
