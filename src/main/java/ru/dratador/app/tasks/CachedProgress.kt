/*
 * Room row for the progress table, holding one cached snapshot of the player's progress.
 */
package ru.dratador.app.tasks

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 1, the single row that OfflineDao.progress reads and putProgress overwrites.
 */
@Entity(tableName = "progress") data class CachedProgress(
    @PrimaryKey val id: Int = 1, val level: Int, val xp: Int, val xpIntoLevel: Int, val xpForNext: Int,
    val career: String, val coins: Int, val streak: Int, val freezesLeft: Int, val repairableDate: String, val stats: String
)
