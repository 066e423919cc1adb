/*
 * Immutable media record linked to a task via taskId.
 */
package ru.dratador.app.auth

data class RemoteMedia(
    val id: String,
    val taskId: String,
    val kind: String,
    val contentType: String,
    val sizeBytes: Long,
    val durationSeconds: Int,
    val status: String,
    val uploadUrl: String = "",
    val uploadHeaders: Map<String, String> = emptyMap(),
    val viewUrl: String = ""
)
