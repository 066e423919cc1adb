package ru.dratador.app.push

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the background inbox check.
 *
 * One run is queued shortly after scheduling, then the check repeats on a fixed
 * interval while the device is online. Android coalesces the schedule; there is
 * no exact-alarm permission, wake lock, or foreground exemption.
 */
class BackgroundDeliveryScheduler(private val context: Context) {
    fun schedule() {
        val work = WorkManager.getInstance(context)
        work.enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request(),
        )
        // The periodic request first runs after one interval, so a separate
        // one-time run covers the start. KEEP: a run's own session refresh is
        // published as a sign-in again, and must not cancel that run.
        work.enqueueUniqueWork(
            FIRST_RUN_NAME,
            ExistingWorkPolicy.KEEP,
            firstRun(),
        )
    }

    fun cancel() {
        WorkManager.getInstance(context).apply {
            cancelUniqueWork(UNIQUE_NAME)
            cancelUniqueWork(FIRST_RUN_NAME)
        }
        AnnouncedEvents(context).forget()
        NotificationRoutingStore(context).forget()
    }

    companion object {
        const val UNIQUE_NAME = "background-delivery"
        const val FIRST_RUN_NAME = "background-delivery-now"
        val INTERVAL_MINUTES = 15L

        fun request(): PeriodicWorkRequest {
            return PeriodicWorkRequestBuilder<BackgroundDeliveryWorker>(
                INTERVAL_MINUTES, TimeUnit.MINUTES
            )
                .setConstraints(onlineOnly)
                .setInitialDelay(INTERVAL_MINUTES, TimeUnit.MINUTES)
                .build()
        }

        fun firstRun(): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<BackgroundDeliveryWorker>()
                .setConstraints(onlineOnly)
                .setInitialDelay(FIRST_RUN_DELAY_SECONDS, TimeUnit.SECONDS)
                .build()

        private val onlineOnly = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val FIRST_RUN_DELAY_SECONDS = 90L
    }
}
