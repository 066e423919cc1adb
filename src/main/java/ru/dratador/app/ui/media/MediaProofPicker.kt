/*
 * Collects photo and video proof for one task. The gallery picker and the camera path both end in
 * add, which hands the URI to the queue's prepare. The camera path first makes a cache file URI,
 * asks for the camera permission, then launches photo or video capture into that file. Every
 * change reloads the queue through onQueued, so the caller holds the list and passes it back as
 * queued.
 */
package ru.dratador.app.ui.media

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import ru.dratador.app.MediaQueueActions
import ru.dratador.app.tasks.QueuedMedia

/**
 * Photo and video proof for [taskId]: a camera shot or clip, or one picked from the gallery, goes
 * to [mediaQueue]'s prepare; [queued] is the task's queue as [onQueued] last gave it, each item
 * removable and, when its upload failed, sent again.
 */
@Composable
fun MediaProofPicker(taskId: String, mediaQueue: MediaQueueActions, queued: List<QueuedMedia>, onQueued: (List<QueuedMedia>) -> Unit) {
    val context = LocalContext.current
    // Holds the last prepare failure message; blank hides the snackbar, and a failure with no
    // message also stays blank.
    var error by remember { mutableStateOf("") }
    val reload = { mediaQueue.queuedMedia(taskId, onQueued) }
    // Loads the queue once per task id, and again whenever taskId changes.
    LaunchedEffect(taskId) { reload() }
    // The uploads run in the background: the queue is read again until every item is READY.
    LaunchedEffect(queued) {
        // Each reload hands a new list to the caller; when that list comes back as queued, the key
        // changes, so this coroutine is cancelled and a fresh one checks the new list.
        while (queued.any { it.status != "READY" }) {
            delay(1_000)
            reload()
        }
    }
    val add = { uri: Uri, kind: String ->
        mediaQueue.prepare(taskId, uri, kind) { result -> result.onSuccess { reload() }.onFailure { error = it.message.orEmpty() } }
    }
    // The kind comes from the MIME type: "video/mp4" gives VIDEO, while an image type or an
    // unknown type gives PHOTO. A cancelled pick gives a null uri and adds nothing.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { add(it, if (context.contentResolver.getType(it)?.startsWith("video/") == true) "VIDEO" else "PHOTO") }
    }
    // The camera writes to a cache file the app's FileProvider shares (res/xml/update_paths.xml).
    var shot by remember { mutableStateOf<Pair<Uri, String>?>(null) }
    // Adds the pending shot only when the capture reports success; a cancelled capture adds
    // nothing.
    val taken = { done: Boolean -> shot?.takeIf { done }?.let { (uri, kind) -> add(uri, kind) } }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken(it) }
    val video = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { taken(it) }
    // Reads shot after permission is granted, so capture must set shot before it launches the
    // request; a denial launches nothing.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        shot?.takeIf { granted }?.let { (uri, kind) -> if (kind == "VIDEO") video.launch(uri) else photo.launch(uri) }
    }
    // Makes a unique file under cacheDir/camera, such as <uuid>.mp4 for VIDEO, and stores its URI
    // with the kind for the callbacks above.
    val capture = { kind: String ->
        val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, UUID.randomUUID().toString() + if (kind == "VIDEO") ".mp4" else ".jpg")
        shot = FileProvider.getUriForFile(context, "${context.packageName}.updates", file) to kind
        camera.launch(Manifest.permission.CAMERA)
    }
    Row {
        TextButton(onClick = { capture("PHOTO") }, content = MediaProofPickerSingletons.takePhotoLabel)
        TextButton(onClick = {
            gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }, content = MediaProofPickerSingletons.fromGalleryLabel)
        TextButton(onClick = { capture("VIDEO") }, content = MediaProofPickerSingletons.videoLabel)
    }
    queued.forEach { item ->
        Row(Modifier.testTag("proof:${item.localId}"), verticalAlignment = Alignment.CenterVertically) {
            Text(if (item.kind == "VIDEO") "Видео" else "Фото", Modifier.weight(1f))
            // Retry calls the queue's schedule, which is given no item.
            if (item.status == "FAILED") TextButton(onClick = mediaQueue.schedule, content = MediaProofPickerSingletons.retryUploadLabel)
            // Removal reloads the queue once the queue reports it done.
            TextButton(onClick = { mediaQueue.remove(item) { reload() } }, content = MediaProofPickerSingletons.removeLabel)
        }
    }
    if (error.isNotBlank()) {
        Snackbar(action = { TextButton(onClick = { error = "" }, content = MediaProofPickerSingletons.closeLabel) }) { Text(error) }
    }
}
