/*
 * Holds both ends of a task submission: the child's dialog that sends a comment and queued media,
 * and the parent's dialog that shows them. SubmitTaskDialog keeps the media queue in its own
 * state, fed by MediaProofPicker through its onQueued callback, and enables sending only when the
 * requirements are met. ReviewDialog loads the task's media once per task and lists a link button
 * for each item that has a view address.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag

import ru.dratador.app.MediaQueueActions
import ru.dratador.app.auth.RemoteMedia
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.tasks.QueuedMedia
import ru.dratador.app.ui.design.QuestDialog
import ru.dratador.app.ui.media.MediaProofPicker
import ru.dratador.app.ui.prototype.SubmissionDialogsSingletons

/**
 * Shorthand for the singleton holding both dialogs' titles and button contents.
 */
private val texts = SubmissionDialogsSingletons

/**
 * The child hands in [task] with a comment and the photos and videos queued in [mediaQueue], which
 * the task may require; [onSubmit] gets the task id and the comment, [onSubmitWithMedia] also the
 * uploaded items' ids. Sending waits until every item is uploaded.
 */
@Composable
fun SubmitTaskDialog(
    task: RemoteTask,
    onSubmit: (String, String) -> Unit,
    onDismiss: () -> Unit,
    mediaQueue: MediaQueueActions = MediaQueueActions(),
    onSubmitWithMedia: (String, String, List<String>) -> Unit = { _, _, _ -> },
) {
    // Keyed on task.id, so the comment and media start empty again if the dialog is shown for
    // another task.
    var comment by remember(task.id) { mutableStateOf("") }
    var media by remember(task.id) { mutableStateOf<List<QueuedMedia>>(emptyList()) }
    // An empty queue is vacuously all READY, so proven then depends only on the required kinds.
    // For example, requirePhoto with one READY video gives false, and any item still uploading
    // also keeps it false.
    val proven = media.all { it.status == "READY" } &&
        (!task.requirePhoto || media.any { it.kind == "PHOTO" }) && (!task.requireVideo || media.any { it.kind == "VIDEO" })
    // Sending uses onSubmit for an empty queue and otherwise onSubmitWithMedia with each item's
    // remoteId. The comment is trimmed in both cases, and a required comment must be non-blank.
    QuestDialog(
        onDismiss = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (media.isEmpty()) onSubmit(task.id, comment.trim())
                    else onSubmitWithMedia(task.id, comment.trim(), media.map { it.remoteId })
                },
                modifier = Modifier.testTag("submit-send"),
                enabled = (!task.requireComment || comment.isNotBlank()) && proven,
                content = texts.submitConfirmLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = texts.submitDismissLabel) },
        title = texts.submitDialogTitle,
        text = {
            Text(task.title, style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it },
                modifier = Modifier.fillMaxWidth().testTag("submit-comment"),
                label = { Text("Комментарий для родителя") },
            )
            MediaProofPicker(task.id, mediaQueue, media) { media = it }
        },
    )
}

/**
 * The parent reviews a submitted [task]: the child's comment and the photos and videos, loaded
 * with [loadTaskMedia] and opened by their view address; then approve, or send it back ([onRevise]
 * hands the id on: the caller asks what to redo).
 */
@Composable
fun ReviewDialog(
    task: RemoteTask,
    loadTaskMedia: (String, (Result<List<RemoteMedia>>) -> Unit) -> Unit,
    onApprove: (String) -> Unit,
    onRevise: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var media by remember(task.id) { mutableStateOf<List<RemoteMedia>>(emptyList()) }
    // Loads the media once per task id; a failed load is ignored and the list stays as it was.
    LaunchedEffect(task.id) { loadTaskMedia(task.id) { result -> result.onSuccess { media = it } } }
    val uriHandler = LocalUriHandler.current
    // Approve is the confirm button and revise is the dismiss button, so leaving the dialog goes
    // through onDismiss only. Items with a blank view address get no button.
    QuestDialog(
        onDismiss = onDismiss,
        confirmButton = { Button(onClick = { onApprove(task.id) }, content = texts.approveLabel) },
        dismissButton = { TextButton(onClick = { onRevise(task.id) }, content = texts.reviseLabel) },
        title = texts.reviewDialogTitle,
        text = {
            Text(task.title, style = MaterialTheme.typography.titleSmall)
            if (task.childName.isNotBlank()) Text(task.childName)
            if (task.submissionComment.isNotBlank()) Text(task.submissionComment, Modifier.testTag("review-comment"))
            media.filter { it.viewUrl.isNotBlank() }.forEach { item ->
                TextButton(onClick = { uriHandler.openUri(item.viewUrl) }, Modifier.testTag("review-media:${item.id}")) {
                    // The label follows the item's kind: VIDEO gets the video label, and any other
                    // kind is treated as a photo.
                    Text(if (item.kind == "VIDEO") "Смотреть видео" else "Смотреть фото")
                }
            }
        },
    )
}
