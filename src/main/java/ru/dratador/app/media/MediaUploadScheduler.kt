package ru.dratador.app.media

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager

/**
 * Every schedule goes through one unique work name, so passes run one after another.
 */
class MediaUploadScheduler(private val context: Context) {
    /**
     * APPEND_OR_REPLACE queues another pass after one already queued or running, so media queued
     * while a pass reads the queue is still uploaded.
     */
    fun schedule(): Operation = WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request())

    companion object {
        // Every enqueue must use this name; under another name, passes would run side by side.
        const val UNIQUE_NAME = "media-upload"
        // The worker runs only while a network connection is available.
        fun request(): OneTimeWorkRequest = OneTimeWorkRequest.Builder(MediaUploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
    }
}
