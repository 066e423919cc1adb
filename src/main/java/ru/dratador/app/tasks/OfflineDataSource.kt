/*
 * Contract for the local cache: a whole workspace snapshot, single-task updates and a queue of
 * pending actions that are removed by id.
 */
package ru.dratador.app.tasks

import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.WorkspaceData

interface OfflineDataSource {
    fun replace(workspace: WorkspaceData)
    /** Null until a workspace has been cached. */
    fun load(): WorkspaceData?
    fun updateTask(task: RemoteTask)
    /**
     * The default makes updateTask and enqueue two separate calls, with nothing joining them.
     */
    fun queue(task: RemoteTask, action: PendingAction) { updateTask(task); enqueue(action) }
    fun pending(): List<PendingAction>
    fun enqueue(action: PendingAction)
    fun remove(id: Long)
}
