package ru.dratador.app.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import ru.dratador.app.auth.ApiException
import ru.dratador.app.auth.AppNotification
import ru.dratador.app.auth.AuthApi
import ru.dratador.app.auth.LiveSession
import ru.dratador.app.auth.SessionStore
import ru.dratador.app.auth.StoredSession
import ru.dratador.app.tasks.RoomOfflineDataSource
import ru.dratador.app.tasks.WorkspaceRepository

/** Performs exactly one bounded inbox attempt with the stored session. */
class BackgroundDeliveryWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun doWork(): Result {
        val store = SessionStore(applicationContext)
        val session = store.load() ?: return Result.success()
        val offline = RoomOfflineDataSource.open(applicationContext)
        return try {
            val client = AuthApi()
            val refreshed = client.refresh(session.baseUrl, session.refreshToken)
            store.save(StoredSession(session.baseUrl, refreshed.refreshToken))
            LiveSession.refreshed(refreshed)
            // Announce the person's own inbox.
            announce(client.notifications(session.baseUrl, refreshed.access.token))
            // Reuse the normal repository so tasks and projections stay coherent.
            WorkspaceRepository(client, offline)
                .load(session, refreshed.access)
            Result.success()
        } catch (exception: ApiException) {
            if (exception.status == 401) Result.failure() else Result.retry()
        } catch (exception: Exception) {
            Result.retry()
        } finally {
            offline.close()
        }
    }

    /**
     * Shows the feed's not yet announced push events: some individually, the
     * rest as one summary notification.
     *
     * When a summary is shown, every delivered event is recorded as announced.
     */
    private fun announce(feed: List<AppNotification>) {
        val announced = AnnouncedEvents(applicationContext)
        val routing = NotificationRoutingStore(applicationContext).load()
        val delivered = feed
            .filter { !announced.alreadyAnnounced(it.id) }
            .filter { deliveryOf(routing, it.kind) == NotificationDelivery.PUSH }
        val (singles, groups) = announcementPlan(delivered.size)
        delivered.take(singles).forEach { notification ->
            PushNotifications.show(
                applicationContext,
                mapOf(
                    "job_id" to notification.id,
                    "kind" to notification.kind,
                    "task_id" to notification.taskId,
                    "withdrawal_id" to notification.withdrawalId,
                    "payload" to notification.payloadJson,
                ),
            )
        }
        // One system notification regardless of the event's kind, so a backlog
        // of mixed events does not become a flood.
        if (groups > 0) {
            delivered.forEach { notification -> announced.announceOnce(notification.id) }
            PushNotifications.showSummary(applicationContext, groups)
        }
    }
}
