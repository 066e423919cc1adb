package ru.dratador.app.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import ru.dratador.app.tasks.QueuedMedia

object MediaPreparation {
    /**
     * Copies the picked content into filesDir/media-queue and gives the row to queue for it; the
     * caller enqueues it. Any failure leaves no file behind and is thrown to the caller.
     */
    fun prepare(context: Context, taskId: String, uri: Uri, kind: String): QueuedMedia {
        // Any kind other than VIDEO, in any letter case, is queued as PHOTO.
        val video = kind.equals("VIDEO", ignoreCase = true)
        val resolver = context.contentResolver
        // A picker or FileProvider names the type; a bare file falls back to the kind's usual one.
        val contentType = resolver.getType(uri) ?: if (video) "video/mp4" else "image/jpeg"
        // The random name keeps two copies of the same content apart in the queue directory.
        val localId = UUID.randomUUID().toString()
        // MainActivity deletes only files directly in this directory.
        val file = File(File(context.filesDir, "media-queue").apply { mkdirs() }, localId)
        try {
            val source = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            source.use { input -> file.outputStream().use { input.copyTo(it) } }
            // An empty copy throws here, so the catch below deletes the file.
            check(file.length() > 0) { "Файл пуст" }
            // The idempotencyKey is new for each prepared file, so preparing the same content
            // twice gives two distinct keys.
            return QueuedMedia(
                localId = localId,
                taskId = taskId,
                path = file.path,
                kind = if (video) "VIDEO" else "PHOTO",
                contentType = contentType,
                sizeBytes = file.length(),
                durationSeconds = if (video) durationSeconds(file) else 0,
                idempotencyKey = UUID.randomUUID().toString(),
            )
        } catch (problem: Exception) {
            // This also removes a partly copied file; the original exception is rethrown
            // unchanged.
            file.delete()
            throw problem
        }
    }

    /** An unreadable duration counts as 0; the server checks the file itself. */
    private fun durationSeconds(file: File): Int = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            // The duration metadata is in milliseconds and is cut down to whole seconds: 2500 ms
            // gives 2.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()?.div(1000)?.toInt() ?: 0
        } finally {
            retriever.release()
        }
    }.getOrDefault(0)
}
