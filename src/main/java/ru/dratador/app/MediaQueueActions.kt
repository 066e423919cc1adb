package ru.dratador.app

import android.net.Uri

import ru.dratador.app.tasks.QueuedMedia

/**
 * Every default completes its callback at once: prepare fails, queuedMedia yields an empty list, remove
 * just calls done, so callers never wait forever when no handler is supplied.
 */
data class MediaQueueActions(
    val prepare: (String, Uri, String, (Result<QueuedMedia>) -> Unit) -> Unit =
        { _, _, _, done -> done(Result.failure(IllegalStateException("Медиа недоступно"))) },
    val queuedMedia: (String, (List<QueuedMedia>) -> Unit) -> Unit = { _, done -> done(emptyList()) },
    val schedule: () -> Unit = {},
    val remove: (QueuedMedia, () -> Unit) -> Unit = { _, done -> done() }
)
