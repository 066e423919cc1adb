/*
 * Remote calls that create, upload, complete and list a task's media, and that submit the task
 * with a comment and a list of media ids.
 */
package ru.dratador.app.auth

import java.io.InputStream

import org.json.JSONException

// The remote side of a task's media.
interface MediaClient {
    /**
     * Only createMedia declares JSONException, so Java callers must handle it here alone.
     */
    @Throws(JSONException::class)
    fun createMedia(baseUrl: String, accessToken: String, taskId: String, draft: MediaDraft, idempotencyKey: String): RemoteMedia
    fun uploadMedia(media: RemoteMedia, source: InputStream)
    fun completeMedia(baseUrl: String, accessToken: String, mediaId: String): RemoteMedia
    fun taskMedia(baseUrl: String, accessToken: String, taskId: String): List<RemoteMedia>
    fun submitTaskWithMedia(
        baseUrl: String,
        accessToken: String,
        taskId: String,
        comment: String,
        mediaIds: List<String>,
        idempotencyKey: String,
    ): RemoteTask
}
