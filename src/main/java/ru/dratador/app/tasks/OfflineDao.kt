/*
 * Room DAO for the offline cache: one-row wallet and progress tables, replaceable task and
 * withdrawal lists, a queue of pending actions, and media uploads. replace rewrites the snapshot
 * from a workspace, while queue pairs a task edit with its queued action.
 */
package ru.dratador.app.tasks

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ru.dratador.app.auth.WorkspaceData

@Dao interface OfflineDao {
    /**
     * Dated tasks come first, ordered by deadline string and then title; tasks without a deadline
     * follow.
     */
    @Query("SELECT * FROM tasks ORDER BY deadlineAt IS NULL, deadlineAt, title") fun tasks(): List<CachedTask>
    /**
     * REPLACE overwrites any task with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putTasks(items: List<CachedTask>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putTask(task: CachedTask)
    @Query("DELETE FROM tasks") fun clearTasks()

    @Query("SELECT * FROM wallet WHERE id = 1") fun wallet(): CachedWallet?
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putWallet(wallet: CachedWallet)
    @Query("SELECT * FROM withdrawals ORDER BY id DESC") fun withdrawals(): List<CachedWithdrawal>
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putWithdrawals(items: List<CachedWithdrawal>)
    @Query("DELETE FROM withdrawals") fun clearWithdrawals()

    @Query("SELECT * FROM progress WHERE id = 1") fun progress(): CachedProgress?
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putProgress(progress: CachedProgress)
    /**
     * Returned in ascending id order, the same id that remove deletes by.
     */
    @Query("SELECT * FROM pending_actions ORDER BY id") fun pending(): List<QueuedAction>
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun enqueue(action: QueuedAction)
    /**
     * Both writes commit together, so a cached task change is never stored without its queued
     * action.
     */
    @androidx.room.Transaction fun queue(task: CachedTask, action: QueuedAction) {
        putTask(task)
        enqueue(action)
    }
    @Query("DELETE FROM pending_actions WHERE id = :id") fun remove(id: Long)

    @Query("SELECT * FROM media_uploads WHERE taskId = :taskId") fun media(taskId: String): List<QueuedMedia>
    /**
     * IGNORE skips an upload whose key already exists, so its current status and remoteId are
     * kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) fun putMedia(media: QueuedMedia)
    @Query("SELECT * FROM media_uploads ORDER BY rowid") fun pendingMedia(): List<QueuedMedia>
    /**
     * Returns the number of rows changed; 0 means no upload has that localId.
     */
    @Query("UPDATE media_uploads SET remoteId = :remoteId, status = :status, error = :error WHERE localId = :localId") fun updateExistingMedia(localId: String, remoteId: String, status: String, error: String): Int
    @Query("DELETE FROM media_uploads WHERE localId = :localId") fun removeMedia(localId: String)

    // Swaps the whole cached snapshot for the given workspace
    fun replace(workspace: WorkspaceData) {
        // Only tasks and withdrawals are cleared. Wallet and progress are overwritten at id 1, and
        // pending actions and media uploads are left as they are.
        clearTasks(); clearWithdrawals()
        putTasks(workspace.tasks.map { it.cached() }); putWallet(CachedWallet(balanceKopecks = workspace.wallet.balanceKopecks))
        putWithdrawals(workspace.wallet.withdrawals.map { it.cached() }); putProgress(workspace.progress.cached())
    }
}
