package ru.dratador.app.media

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import ru.dratador.app.auth.ApiException
import ru.dratador.app.auth.AuthApi
import ru.dratador.app.auth.LiveSession
import ru.dratador.app.auth.MediaDraft
import ru.dratador.app.auth.SessionStore
import ru.dratador.app.auth.StoredSession
import ru.dratador.app.tasks.QueuedMedia
import ru.dratador.app.tasks.RoomOfflineDataSource

/**
 * Uploads every queued media item that is not READY yet: creates its slot, sends the bytes to the
 * URL the server gives and completes it. The submission is left to the UI that sent it.
 */
class MediaUploadWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val store = SessionStore(applicationContext)
        // With no stored session nothing can be uploaded; the rows wait for the next schedule.
        val session = store.load() ?: return Result.success()
        // Opened once for the pass and closed in finally, whatever the outcome.
        val offline = RoomOfflineDataSource.open(applicationContext)
        return try {
            val api = AuthApi()
            // The new refresh token is saved at once, so the next load() finds it and not the one
            // just used.
            val refreshed = api.refresh(session.baseUrl, session.refreshToken)
            store.save(StoredSession(session.baseUrl, refreshed.refreshToken))
            LiveSession.refreshed(refreshed)
            var again = false
            // READY rows are skipped; FAILED rows are tried again on every pass.
            for (item in offline.pendingMedia().filter { it.status != "READY" }) {
                val result = try {
                    // Each item fails on its own; one error does not stop the others.
                    upload(api, session.baseUrl, refreshed.access.token, item)
                } catch (problem: Exception) {
                    // A 4xx refusal gives the same answer again, so only other failures retry the
                    // work; the user can still retry a refused item.
                    if (problem !is ApiException || problem.status !in 400..499) again = true
                    item.copy(status = "FAILED", error = problem.message.orEmpty())
                }
                // A row removed during the upload stays removed.
                offline.updateExistingMedia(result)
            }
            // A retry reruns the whole pass, which again skips rows already READY.
            if (again) Result.retry() else Result.success()
        } catch (exception: ApiException) {
            // A 401 ends the work for good. Any other API status is retried.
            if (exception.status == 401) Result.failure() else Result.retry()
        } catch (_: Exception) {
            // Any other failure outside a single item, such as a failed refresh, retries.
            Result.retry()
        } finally {
            offline.close()
        }
    }

    /** The item's idempotency key makes a repeated create return the same slot. */
    private fun upload(api: AuthApi, baseUrl: String, token: String, item: QueuedMedia): QueuedMedia {
        val draft = MediaDraft(item.kind, item.contentType, item.sizeBytes, item.durationSeconds)
        val media = api.createMedia(baseUrl, token, item.taskId, draft, item.idempotencyKey)
        // Only a PENDING slot takes the bytes; any other status goes straight to completion.
        if (media.status == "PENDING") api.uploadMedia(media, File(item.path).inputStream())
        val done = api.completeMedia(baseUrl, token, media.id)
        // The error is cleared, so a row that failed before shows no stale message.
        return item.copy(remoteId = done.id, status = done.status, error = "")
    }
}
