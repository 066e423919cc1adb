package ru.dratador.app.tasks

/**
 * Media rows start as QUEUED with empty remoteId and error until an upload result is written back.
 */
data class QueuedMedia(val localId: String, val taskId: String, val path: String, val kind: String, val contentType: String, val sizeBytes: Long, val durationSeconds: Int, val idempotencyKey: String, val remoteId: String = "", val status: String = "QUEUED", val error: String = "")
