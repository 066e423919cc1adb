@file:JvmName("RoomOfflineDataSourceKt")

package ru.dratador.app.tasks

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import ru.dratador.app.auth.Progress
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.RemoteWithdrawal

/**
 * New columns default to 0 so existing rows satisfy NOT NULL without a rewrite.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN requireComment INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE tasks ADD COLUMN requirePhoto INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE tasks ADD COLUMN requireVideo INTEGER NOT NULL DEFAULT 0")
        // The columns must match the cached media entity exactly, or Room's schema check fails
        // after migrating.
        db.execSQL("""CREATE TABLE IF NOT EXISTS media_uploads (
            localId TEXT NOT NULL PRIMARY KEY, taskId TEXT NOT NULL, path TEXT NOT NULL, kind TEXT NOT NULL,
            contentType TEXT NOT NULL, sizeBytes INTEGER NOT NULL, durationSeconds INTEGER NOT NULL,
            idempotencyKey TEXT NOT NULL, remoteId TEXT NOT NULL, status TEXT NOT NULL, error TEXT NOT NULL)""")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Tasks cached before version 3 are treated as HOME category and PARENT origin.
        db.execSQL("ALTER TABLE tasks ADD COLUMN category TEXT NOT NULL DEFAULT 'HOME'")
        db.execSQL("ALTER TABLE tasks ADD COLUMN origin TEXT NOT NULL DEFAULT 'PARENT'")
        // The progress table must match the cached progress entity exactly, or Room's schema check
        // fails after migrating.
        db.execSQL("""CREATE TABLE IF NOT EXISTS progress (
            id INTEGER NOT NULL PRIMARY KEY, level INTEGER NOT NULL, xp INTEGER NOT NULL,
            xpIntoLevel INTEGER NOT NULL, xpForNext INTEGER NOT NULL, career TEXT NOT NULL,
            coins INTEGER NOT NULL, streak INTEGER NOT NULL, freezesLeft INTEGER NOT NULL,
            repairableDate TEXT NOT NULL, stats TEXT NOT NULL)""")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Older tasks get an empty submission comment.
        db.execSQL("ALTER TABLE tasks ADD COLUMN submissionComment TEXT NOT NULL DEFAULT ''")
    }
}

// Stats are stored as "key:value" pairs joined by commas.
internal fun Progress.cached() = CachedProgress(level = level, xp = xp, xpIntoLevel = xpIntoLevel, xpForNext = xpForNext, career = career, coins = coins, streak = streak, freezesLeft = freezesLeft, repairableDate = repairableDate, stats = stats.entries.joinToString(",") { "${it.key}:${it.value}" })
/**
 * Arguments are positional, so adding a field to the task types means keeping this order in both
 * mappers.
 */
internal fun RemoteTask.cached() = CachedTask(id, childId, title, description, rewardKopecks, xp, difficulty, category, origin, deadlineAt, status, statusComment, requireComment, requirePhoto, requireVideo, submissionComment)
internal fun RemoteWithdrawal.cached() = CachedWithdrawal(id, amountKopecks, status, comment)
internal fun CachedTask.remote() = RemoteTask(id, childId, title, description, rewardKopecks, xp, difficulty, category, origin, deadlineAt, status, statusComment, requireComment, requirePhoto, requireVideo, submissionComment)
internal fun CachedWithdrawal.remote() = RemoteWithdrawal(id, amountKopecks, status, comment)
internal fun PendingAction.queued() = QueuedAction(id, kind, taskId, comment, idempotencyKey)
internal fun QueuedAction.pending() = PendingAction(id, kind, taskId, comment, idempotencyKey)
// Entries without a ':' are skipped; unparsable values become 0.
internal fun CachedProgress.remote() = Progress(level, xp, xpIntoLevel, xpForNext, career, coins, streak, freezesLeft, repairableDate, stats.split(",").filter { it.contains(':') }.associate { it.substringBefore(':') to (it.substringAfter(':').toIntOrNull() ?: 0) })
