/*
 * Room row for the tasks table: one cached task with its reward, requirements and submission
 * state.
 */
package ru.dratador.app.tasks

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * deadlineAt is the only nullable column, and OfflineDao.tasks sorts tasks without a deadline
 * after dated ones.
 */
@Entity(tableName = "tasks") data class CachedTask(
    @PrimaryKey val id: String, val childId: String, val title: String, val description: String,
    val rewardKopecks: Long, val xp: Int, val difficulty: String, val category: String, val origin: String,
    val deadlineAt: String?, val status: String, val statusComment: String,
    val requireComment: Boolean, val requirePhoto: Boolean, val requireVideo: Boolean,
    val submissionComment: String
)
