/*
 * Room database over the six cache and queue tables at schema version 4, with OfflineDao as its
 * only accessor.
 */
package ru.dratador.app.tasks

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [CachedTask::class, CachedWallet::class, CachedWithdrawal::class, CachedProgress::class, QueuedAction::class, QueuedMedia::class], version = 4, exportSchema = false)
abstract class OfflineDatabase : RoomDatabase() { abstract fun dao(): OfflineDao }
