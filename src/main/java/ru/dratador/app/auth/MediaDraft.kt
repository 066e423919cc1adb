/*
 * Describes media passed to createMedia; durationSeconds defaults to zero.
 */
package ru.dratador.app.auth

data class MediaDraft(val kind: String, val contentType: String, val sizeBytes: Long, val durationSeconds: Int = 0)
