/*
 * Schedules one background TaskSyncWorker run through WorkManager under a single unique name, and
 * the run waits until a network connection is available.
 */
package ru.dratador.app.tasks

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager

class TaskSyncScheduler(private val context: Context) {
    /**
     * With KEEP, a call made while a task-sync request is still enqueued or running leaves that
     * request in place and adds nothing.
     */
    fun schedule(): Operation = WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.KEEP, request())

    companion object {
        const val UNIQUE_NAME = "task-sync"
        fun request(): OneTimeWorkRequest = OneTimeWorkRequest.Builder(TaskSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
    }
}
