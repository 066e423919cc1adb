/*
 * Maps one pending_actions row; an id of 0 lets Room assign the auto-incremented key when the row
 * is inserted.
 */
package ru.dratador.app.tasks

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_actions")
data class QueuedAction(@PrimaryKey(autoGenerate = true) val id: Long = 0, val kind: String, val taskId: String, val comment: String, val idempotencyKey: String)
