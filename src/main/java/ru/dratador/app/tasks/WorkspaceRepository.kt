/*
 * Keeps task data in step between the remote TaskClient and the OfflineDataSource cache. A
 * successful load refreshes the cache, and a transient error falls back to it. Accept and submit
 * run remotely; on a transient error they update the cached task optimistically and queue a
 * PendingAction, which sync later replays in queue order. Transient means an IOException, HTTP 429
 * or any 5xx status.
 */
package ru.dratador.app.tasks

import java.io.IOException
import ru.dratador.app.auth.Access
import ru.dratador.app.auth.ApiException
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.StoredSession
import ru.dratador.app.auth.TaskClient
import ru.dratador.app.auth.WorkspaceData

class WorkspaceRepository(
    private val remote: TaskClient,
    private val offline: OfflineDataSource,
) {
    fun hasPending(): Boolean = offline.pending().isNotEmpty()

    fun load(session: StoredSession, access: Access): WorkspaceData = try {
        WorkspaceData(
            tasks = remote.tasks(session.baseUrl, access.token),
            wallet = remote.wallet(session.baseUrl, access.token),
            progress = remote.progress(session.baseUrl, access.token),
            collection = remote.collection(session.baseUrl, access.token),
        ).also(offline::replace)
    } catch (exception: Exception) {
        // Non-transient errors such as 401 or 404 propagate; the cache is used only when the
        // server may be unreachable, and only if a snapshot exists.
        if (!exception.retryable()) throw exception
        offline.load()?.copy(
            offline = true,
            pendingTaskIds = offline.pending().mapTo(mutableSetOf(), PendingAction::taskId),
        ) ?: throw exception
    }

    fun accept(session: StoredSession, access: Access, taskId: String, key: String): RemoteTask =
        mutate(session, access, PendingAction(taskId = taskId, kind = "accept", comment = "", idempotencyKey = key)) {
            remote.acceptTask(session.baseUrl, access.token, taskId, key)
        }

    fun submit(session: StoredSession, access: Access, taskId: String, comment: String, key: String): RemoteTask =
        mutate(session, access, PendingAction(taskId = taskId, kind = "submit", comment = comment, idempotencyKey = key)) {
            remote.submitTask(session.baseUrl, access.token, taskId, comment, key)
        }

    fun sync(session: StoredSession, access: Access): Boolean {
        offline.pending().toList().forEach { action ->
            try {
                val refreshed = when (action.kind) {
                    "accept" -> remote.acceptTask(session.baseUrl, access.token, action.taskId, action.idempotencyKey)
                    "submit" -> remote.submitTask(session.baseUrl, access.token, action.taskId, action.comment, action.idempotencyKey)
                    else -> null
                }
                // Unknown kinds send no request and are simply removed from the queue.
                refreshed?.let(offline::updateTask)
                offline.remove(action.id)
            } catch (exception: Exception) {
                // A transient error stops the pass with this and later actions still queued, so
                // they keep their order for the next attempt; a permanent error drops the action
                // and moves on.
                if (exception.retryable()) return false
                offline.remove(action.id)
            }
        }
        return true
    }

    private fun mutate(
        session: StoredSession,
        access: Access,
        action: PendingAction,
        request: () -> RemoteTask,
    ): RemoteTask = try {
        request().also(offline::updateTask)
    } catch (exception: Exception) {
        if (!exception.retryable()) throw exception
        // Transient failure: apply the change to the cached task and queue it for later sync.
        val previous = offline.load()?.tasks?.firstOrNull { it.id == action.taskId } ?: throw exception
        // Any kind other than accept is treated as submit, which also records the comment on the
        // cached task.
        val optimistic = if (action.kind == "accept") previous.copy(status = "ACCEPTED") else previous.copy(status = "SUBMITTED", submissionComment = action.comment)
        offline.queue(optimistic, action)
        optimistic
    }

    private fun Exception.retryable(): Boolean =
        this is IOException || (this is ApiException && (status == 429 || status >= 500))
}
