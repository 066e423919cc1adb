package ru.dratador.app.tasks

import android.content.Context
import androidx.room.Room
import ru.dratador.app.auth.Progress
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.Wallet
import ru.dratador.app.auth.WorkspaceData

class RoomOfflineDataSource private constructor(private val database: OfflineDatabase) : OfflineDataSource {
    private val dao: OfflineDao = database.dao()
    companion object {
        // Every schema step from 1 to 4 must be registered here; a missing migration makes Room
        // fail to open an older file.
        fun open(context: Context): RoomOfflineDataSource = RoomOfflineDataSource(Room.databaseBuilder(context.applicationContext, OfflineDatabase::class.java, "dratador-offline.db").addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build())
        // Nothing is written to disk, so the data is lost once the database is closed.
        fun inMemory(context: Context): RoomOfflineDataSource = RoomOfflineDataSource(Room.inMemoryDatabaseBuilder(context.applicationContext, OfflineDatabase::class.java).build())
    }
    override fun load(): WorkspaceData? {
        // A missing wallet row means nothing has been cached yet, so tasks and progress are not
        // read alone.
        val wallet = dao.wallet() ?: return null
        // A missing progress row falls back to a default Progress instead of failing the load.
        return WorkspaceData(dao.tasks().map { it.remote() }, Wallet(wallet.balanceKopecks, dao.withdrawals().map { it.remote() }), dao.progress()?.remote() ?: Progress())
    }
    override fun replace(workspace: WorkspaceData) = dao.replace(workspace)
    override fun updateTask(task: RemoteTask) = dao.putTask(task.cached())
    override fun enqueue(action: PendingAction) = dao.enqueue(action.queued())
    override fun queue(task: RemoteTask, action: PendingAction) = dao.queue(task.cached(), action.queued())
    override fun pending(): List<PendingAction> = dao.pending().map { it.pending() }
    override fun remove(id: Long) = dao.remove(id)
    fun enqueueMedia(media: QueuedMedia) = dao.putMedia(media)
    fun pendingMedia(): List<QueuedMedia> = dao.pendingMedia()
    fun media(taskId: String): List<QueuedMedia> = dao.media(taskId)
    fun updateMedia(media: QueuedMedia) = dao.putMedia(media)
    /**
     * Changes only an existing row and returns how many rows changed, so 0 means the media row is
     * gone.
     */
    fun updateExistingMedia(media: QueuedMedia): Int = dao.updateExistingMedia(media.localId, media.remoteId, media.status, media.error)
    fun removeMedia(localId: String) = dao.removeMedia(localId)
    fun close() = database.close()
}
