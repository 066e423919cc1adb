package ru.dratador.app

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.dratador.app.auth.AuthLinkCommand
import ru.dratador.app.auth.DeviceIdentityProvider
import ru.dratador.app.auth.SessionAuthFlowActions
import ru.dratador.app.auth.SessionController
import ru.dratador.app.auth.SessionState
import ru.dratador.app.push.PushRoute

/**
 * 15_000 ms is 15 seconds between workspace polls.
 */
private const val WORKSPACE_POLL_MS = 15_000L

// Root composable: mirrors the controller's session state and wires the controller into the
// auth action set handed to the content screen. Results are delivered through the main-thread handler.
@Composable
fun DrataDorApp(
    controller: SessionController,
    route: PushRoute = PushRoute.HOME,
    mediaQueue: MediaQueueActions = MediaQueueActions(),
    authLinkCommand: AuthLinkCommand? = null,
    onAuthLinkConsumed: () -> Unit = {},
) {
    // Start from the controller's current state so the first frame reflects it before any listener
    // callback arrives.
    var state by remember { mutableStateOf(controller.state) }
    // Remembered so every action and listener shares one main-thread handler across
    // recompositions.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    DisposableEffect(controller) {
        // The controller may report from any thread, but Compose state is written only on the main
        // thread here.
        val listener: (SessionState) -> Unit = { next ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Already on the main thread, so apply at once rather than waiting for a queued
                // message.
                state = next
            } else {
                // Posted updates run in the order they were posted, so the latest state from a
                // background thread wins.
                mainHandler.post { state = next }
            }
        }
        // The controller holds a single listener, so this replaces whatever was set before.
        controller.listener = listener
        onDispose {
            // Clear only if the controller still holds this effect's listener, so a listener
            // installed later by another effect on the same controller is not detached.
            if (controller.listener === listener) {
                controller.listener = null
            }
        }
    }
    // Keyed on the controller, so a new controller gets a fresh action set and a fresh
    // DeviceIdentityProvider, while recomposition with the same controller keeps both.
    val authFlowActions =
        remember(controller) {
            SessionAuthFlowActions(
                controller = controller,
                backendOrigin = "https://api.backend.example",
                deviceIdentityProvider = DeviceIdentityProvider(),
            )
        }
    // AuthActions is built positionally, so each lambda must stay in the same order as its
    // constructor parameters; moving one shifts every later argument.
    DrataDorContent(
        state = state,
        actions =
            AuthActions(
                controller::restore,
                controller::retry,
                controller::logout,
                controller::registerParent,
                controller::loginParent,
                controller::joinChild,
                controller::loginChild,
                {
                    // Each parent API lambda goes through executeParentApiAsync, which supplies
                    // the session token to the block and takes mainHandler for delivering the
                    // result to the callback.
                    familyId,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.loadWorkspace(token, familyId)
                    }
                },
                {
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token -> controller.loadTasks(token) }
                },
                {
                    request,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.createTaskDraft(token, request)
                    }
                },
                {
                    taskId,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.deleteTaskDraft(token, taskId)
                    }
                },
                {
                    participantId,
                    checkpointId,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.markCheckpointPassed(token, participantId, checkpointId)
                    }
                },
                {
                    participantId,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.loadParticipantSubmissions(token, participantId)
                    }
                },
                {
                    participantId,
                    text,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.submitChatMessage(token, participantId, text)
                    }
                },
                { orderNumber, sourceApp, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.submitBeaconLinkIntent(token, orderNumber, sourceApp)
                    }
                },
                { origin, unlockToken, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.consumeClipboardLink(token, origin, unlockToken)
                    }
                },
                { lockToken, zoneGroupId, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.listRemoteLooks(token, lockToken, zoneGroupId)
                    }
                },
                {
                    sinceMillis,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.loadSubmissions(token, sinceMillis)
                    }
                },
                {
                    participantId,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.loadRuntimeRoute(token, participantId)
                    }
                },
                {
                    participantId,
                    photo,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.submitChatPhoto(token, participantId, photo)
                    }
                },
                {
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token -> controller.loadCheckpoint(token) }
                },
                { settings, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.updateFamilySettings(token, settings)
                    }
                },
                {
                    participantId,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.loadAllowedContacts(token, participantId)
                    }
                },
                {
                    deviceIdentifier,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.loadBeaconDraft(token, deviceIdentifier)
                    }
                },
                { taskId, request, autoChecks, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.updateTaskDraft(token, taskId, request, autoChecks)
                    }
                },
                { origin, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.checkClipboardLink(token, origin)
                    }
                },
                { snapshot, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.approveChildDeviceLink(token, snapshot)
                    }
                },
                { look, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.patchRemoteLook(token, look)
                    }
                },
                controller::knownChildFamilyId,
                controller::abandonSession,
                { lookId, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.loadRemoteLookImage(token, lookId)
                    }
                },
                { authFamilyId, parentPin, photo, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.attachAuthUnblockEvidence(token, authFamilyId, parentPin, photo)
                    }
                },
                { lookId, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.deleteRemoteLookImage(token, lookId)
                    }
                },
                {
                    // loadQuestAward takes only the token, so the method reference stands in for a
                    // wrapping lambda.
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback, controller::loadQuestAward)
                },
                { checkpointIds, routeId, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.reorderCheckpoints(token, checkpointIds, routeId)
                    }
                },
                { callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.refreshCurrentSession(token)
                    }
                },
                { lookId, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.deleteRemoteLook(token, lookId)
                    }
                },
                { enabled, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.updateRewardLock(token, enabled)
                    }
                },
                {
                    lockToken,
                    draft,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.createQuestAward(token, lockToken, draft)
                    }
                },
                { lockToken, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.deleteQuestAward(token, lockToken)
                    }
                },
                { lookId, visible, lockToken, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.setRemoteLookVisibility(token, lookId, visible, lockToken)
                    }
                },
                {
                    // isCancelled is passed straight through to createMediaUpload together with
                    // the size and content type.
                    kind,
                    contentType,
                    byteSize,
                    isCancelled,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.createMediaUpload(token, kind, contentType, byteSize, isCancelled)
                    }
                },
                { callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token -> controller.loadMediaQueue(token) }
                },
                { uploadIds, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.completeMediaUploads(token, uploadIds)
                    }
                },
                { uploadIds, callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.cancelMediaUploads(token, uploadIds)
                    }
                },
                {
                    mediaObjectId,
                    callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token ->
                        controller.loadMediaDownload(token, mediaObjectId)
                    }
                },
                { callback ->
                    controller.executeParentApiAsync(mainHandler, callback) { token -> controller.loadNotifications(token) }
                },
                { onStarted, onResult, onFinished ->
                    controller.syncPendingMedia(mainHandler, onStarted, onResult, onFinished)
                },
            ),
        selectedRoute = route,
        mediaActions = mediaQueue,
        authFlowActions = authFlowActions,
        authLinkCommand = authLinkCommand,
        onAuthLinkConsumed = onAuthLinkConsumed,
        workspacePollingEnabled = true,
    )
}
