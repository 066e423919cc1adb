/*
 * Room row in media_uploads describing one file queued for upload against a task; remoteId and
 * error start empty and status starts as QUEUED.
 */
package ru.dratador.app.tasks

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "media_uploads")
data class QueuedMedia(@PrimaryKey val localId: String, val taskId: String, val path: String, val kind: String, val contentType: String, val sizeBytes: Long, val durationSeconds: Int, val idempotencyKey: String, val remoteId: String = "", val status: String = "QUEUED", val error: String = "")
