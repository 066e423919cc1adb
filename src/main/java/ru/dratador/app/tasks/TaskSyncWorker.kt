/*
 * Background job that, when a session is saved, trades its refresh token for new credentials,
 * stores the new refresh token, publishes the credentials to LiveSession and replays queued
 * offline actions; the offline database opened for each run is closed in finally on every path.
 */
package ru.dratador.app.tasks

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import ru.dratador.app.auth.ApiException
import ru.dratador.app.auth.AuthApi
import ru.dratador.app.auth.LiveSession
import ru.dratador.app.auth.SessionStore
import ru.dratador.app.auth.StoredSession

class TaskSyncWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val store = SessionStore(applicationContext)
        val session = store.load() ?: return Result.success()
        val offline = RoomOfflineDataSource.open(applicationContext)
        return try {
            val api = AuthApi()
            val refreshed = api.refresh(session.baseUrl, session.refreshToken)
            store.save(StoredSession(session.baseUrl, refreshed.refreshToken))
            LiveSession.refreshed(refreshed)
            if (WorkspaceRepository(api, offline).sync(session, refreshed.access)) Result.success() else Result.retry()
        } catch (exception: ApiException) {
            // Sync handles its own request errors, so a 401 here comes from refresh and ends the
            // work without retry.
            if (exception.status == 401) Result.failure() else Result.retry()
        } catch (_: Exception) {
            Result.retry()
        } finally {
            offline.close()
        }
    }
}
