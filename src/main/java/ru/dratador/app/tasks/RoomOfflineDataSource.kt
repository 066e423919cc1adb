/*
 * Keeps the offline workspace, the pending action queue and queued media uploads in a Room
 * database, converting between network models and cached row types. open builds the on-disk file
 * and upgrades older versions through the three migrations in order, while inMemory builds a fresh
 * database. All reads and writes go through one OfflineDao taken from the database when the
 * instance is built.
 */
package ru.dratador.app.tasks

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import ru.dratador.app.auth.Progress
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.RemoteWithdrawal
import ru.dratador.app.auth.Wallet
import ru.dratador.app.auth.WorkspaceData

/**
 * Instances come only from open or inMemory, which choose between a file-backed and an in-memory
 * database.
 */
class RoomOfflineDataSource private constructor(private val database: OfflineDatabase) : OfflineDataSource {
    private val dao: OfflineDao = database.dao()
    companion object {
        // Registering all three migrations lets a version 1, 2 or 3 file reach version 4 one step
        // at a time.
        fun open(context: Context): RoomOfflineDataSource = RoomOfflineDataSource(Room.databaseBuilder(context.applicationContext, OfflineDatabase::class.java, "dratador-offline.db").addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build())
        // No migrations are added because an in-memory database starts empty each time it is
        // built.
        fun inMemory(context: Context): RoomOfflineDataSource = RoomOfflineDataSource(Room.inMemoryDatabaseBuilder(context.applicationContext, OfflineDatabase::class.java).build())
    }
    override fun load(): WorkspaceData? {
        // A missing wallet row is read as nothing cached yet, so load returns null even if task
        // rows exist.
        val wallet = dao.wallet() ?: return null
        // A missing progress row falls back to a default Progress; stats decode so that "a:3,b:x"
        // gives a=3 and b=0, and an empty string gives no entries.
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
     * Only localId, remoteId, status and error are passed to the DAO, and its Int result is
     * returned unchanged.
     */
    fun updateExistingMedia(media: QueuedMedia): Int = dao.updateExistingMedia(media.localId, media.remoteId, media.status, media.error)
    fun removeMedia(localId: String) = dao.removeMedia(localId)
    fun close() = database.close()
}

/**
 * Existing task rows get 0 for each new flag, since a NOT NULL column added to a table with rows
 * needs a default; the media_uploads columns carry no SQL defaults.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN requireComment INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE tasks ADD COLUMN requirePhoto INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE tasks ADD COLUMN requireVideo INTEGER NOT NULL DEFAULT 0")
        db.execSQL("""CREATE TABLE IF NOT EXISTS media_uploads (
            localId TEXT NOT NULL PRIMARY KEY, taskId TEXT NOT NULL, path TEXT NOT NULL, kind TEXT NOT NULL,
            contentType TEXT NOT NULL, sizeBytes INTEGER NOT NULL, durationSeconds INTEGER NOT NULL,
            idempotencyKey TEXT NOT NULL, remoteId TEXT NOT NULL, status TEXT NOT NULL, error TEXT NOT NULL)""")
    }
}

/**
 * Older tasks are backfilled with category HOME and origin PARENT; the new progress table starts
 * empty, so load uses a default Progress until a row is written.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN category TEXT NOT NULL DEFAULT 'HOME'")
        db.execSQL("ALTER TABLE tasks ADD COLUMN origin TEXT NOT NULL DEFAULT 'PARENT'")
        db.execSQL("""CREATE TABLE IF NOT EXISTS progress (
            id INTEGER NOT NULL PRIMARY KEY, level INTEGER NOT NULL, xp INTEGER NOT NULL,
            xpIntoLevel INTEGER NOT NULL, xpForNext INTEGER NOT NULL, career TEXT NOT NULL,
            coins INTEGER NOT NULL, streak INTEGER NOT NULL, freezesLeft INTEGER NOT NULL,
            repairableDate TEXT NOT NULL, stats TEXT NOT NULL)""")
    }
}

/**
 * Tasks stored before version 4 receive an empty submissionComment.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN submissionComment TEXT NOT NULL DEFAULT ''")
    }
}

// Stats are stored as "key:value" pairs joined by commas.
internal fun Progress.cached() = CachedProgress(level = level, xp = xp, xpIntoLevel = xpIntoLevel, xpForNext = xpForNext, career = career, coins = coins, streak = streak, freezesLeft = freezesLeft, repairableDate = repairableDate, stats = stats.entries.joinToString(",") { "${it.key}:${it.value}" })
/**
 * These mappers pass arguments by position, so each list must follow the constructor's parameter
 * order; swapping two fields of the same type would still compile.
 */
internal fun RemoteTask.cached() = CachedTask(id, childId, title, description, rewardKopecks, xp, difficulty, category, origin, deadlineAt, status, statusComment, requireComment, requirePhoto, requireVideo, submissionComment)
internal fun RemoteWithdrawal.cached() = CachedWithdrawal(id, amountKopecks, status, comment)
internal fun CachedTask.remote() = RemoteTask(id, childId, title, description, rewardKopecks, xp, difficulty, category, origin, deadlineAt, status, statusComment, requireComment, requirePhoto, requireVideo, submissionComment)
internal fun CachedWithdrawal.remote() = RemoteWithdrawal(id, amountKopecks, status, comment)
/**
 * The id is carried both ways so an action read through pending() can later be deleted with
 * remove(id).
 */
internal fun PendingAction.queued() = QueuedAction(id, kind, taskId, comment, idempotencyKey)
internal fun QueuedAction.pending() = PendingAction(id, kind, taskId, comment, idempotencyKey)
// Entries without a ':' are skipped; unparsable values become 0.
internal fun CachedProgress.remote() = Progress(level, xp, xpIntoLevel, xpForNext, career, coins, streak, freezesLeft, repairableDate, stats.split(",").filter { it.contains(':') }.associate { it.substringBefore(':') to (it.substringAfter(':').toIntOrNull() ?: 0) })
