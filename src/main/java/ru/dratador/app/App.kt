/*
 * Hosts the session UI. It keeps a Compose copy of the SessionController's state, which is
 * refreshed through the single listener slot on the controller. It passes that state, along with a
 * table of actions, down to DrataDorContent. State updates that arrive off the main thread are
 * re-posted to a Handler on the main looper. The same Handler goes to every *OnMain and *Action
 * wrapper, so their callback results also land on the main thread. Route, media queue, deep-link
 * command and poll interval are passed through untouched.
 */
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
 * Polling period in milliseconds, handed to DrataDorContent as pollInterval; 15_000 ms is 15
 * seconds.
 */
private const val WORKSPACE_POLL_MS = 15_000L

// Root composable: mirrors the controller's session state and wires the controller into the
// auth action set handed to the content screen. Results are delivered through the main-thread handler.
@Composable
internal fun DrataDorApp(
    controller: SessionController,
    route: PushRoute = PushRoute.HOME,
    mediaQueue: MediaQueueActions = MediaQueueActions(),
    authLinkCommand: AuthLinkCommand? = null,
    onAuthLinkConsumed: () -> Unit = {},
) {
    // Seeded from the controller's current state and re-created when a different controller is
    // passed in; after that it changes only through the listener installed below.
    var state by remember(controller) { mutableStateOf(controller.state) }
    // Remembered without a key, so one Handler bound to the main looper serves this composition
    // for its whole life. It is shared by the listener and by every wrapper call in the action
    // table.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Keyed on controller, so passing a new controller disposes the old registration and runs this
    // block again, which also calls restore() on the new controller.
    DisposableEffect(controller) {
        // Compose state is written directly only when the call already runs on the main thread.
        // From any other thread the write is posted, so a state produced on a background thread
        // reaches the UI one main-loop turn later.
        val listener: (SessionState) -> Unit = { next ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                state = next
            } else {
                mainHandler.post { state = next }
            }
        }
        // The controller holds a single listener, so this assignment replaces any earlier one. It
        // must come before restore(); otherwise a state pushed during restore would have no
        // listener to reach.
        controller.listener = listener
        // Nothing else starts the controller: restore the stored session (or land signed out).
        controller.restore()
        // Runs when the controller key changes or when this composable leaves the composition.
        onDispose {
            // Identity check: if other code has installed its own listener on this controller
            // since, that listener is left in place instead of being cleared.
            if (controller.listener === listener) {
                controller.listener = null
            }
        }
    }
    // Built once per controller, so the flow actions survive recomposition, together with the
    // DeviceIdentityProvider created with them. A new controller gets a fresh set.
    val authFlowActions =
        remember(controller) {
            // The backend origin comes from the build's API_BASE_URL, so every flow action built
            // here targets the server chosen at build time.
            SessionAuthFlowActions(
                controller = controller,
                backendOrigin = BuildConfig.API_BASE_URL,
                deviceIdentityProvider = DeviceIdentityProvider(),
            )
        }
    // AuthActions is built positionally, so each lambda must stay in the same order as its
    // constructor parameters; moving one shifts every later argument. Each slot goes through the
    // ControllerCallsOnMain.kt/ControllerActions.kt wrapper that hands the controller's result back on mainHandler.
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
                { childName, callback -> createInviteOnMain(controller, mainHandler, childName, callback) },
                { callback -> loadWorkspaceOnMain(controller, mainHandler, callback) },
                { request, callback -> createTaskOnMain(controller, mainHandler, request, callback) },
                { taskId, callback -> acceptTaskOnMain(controller, mainHandler, taskId, callback) },
                { taskId, comment, callback -> submitTaskOnMain(controller, mainHandler, taskId, comment, callback) },
                { taskId, callback -> approveTaskOnMain(controller, mainHandler, taskId, callback) },
                { taskId, comment, callback -> reviseTaskOnMain(controller, mainHandler, taskId, comment, callback) },
                { taskId, comment, callback -> declineTaskOnMain(controller, mainHandler, taskId, comment, callback) },
                { taskId, comment, callback -> cancelTaskOnMain(controller, mainHandler, taskId, comment, callback) },
                { taskId, deadline, callback -> extendTaskOnMain(controller, mainHandler, taskId, deadline, callback) },
                { amount, callback -> requestWithdrawalOnMain(controller, mainHandler, amount, callback) },
                { withdrawalId, callback -> completeWithdrawalOnMain(controller, mainHandler, withdrawalId, callback) },
                { withdrawalId, comment, callback -> rejectWithdrawalOnMain(controller, mainHandler, withdrawalId, comment, callback) },
                { callback -> loadFamilySettingsOnMain(controller, mainHandler, callback) },
                { settings, callback -> updateFamilySettingsOnMain(controller, mainHandler, settings, callback) },
                { childId, callback -> deleteChildOnMain(controller, mainHandler, childId, callback) },
                { confirmation, callback -> deleteFamilyOnMain(controller, mainHandler, confirmation, callback) },
                { taskId, comment, mediaIds, callback -> submitTaskWithMediaOnMain(controller, mainHandler, taskId, comment, mediaIds, callback) },
                { taskId, callback -> taskMediaOnMain(controller, mainHandler, taskId, callback) },
                { date, callback -> repairStreakOnMain(controller, mainHandler, date, callback) },
                { look, callback -> setLookOnMain(controller, mainHandler, look, callback) },
                controller::knownChildFamilyId,
                controller::abandonSession,
                { chestId, callback -> openChestOnMain(controller, mainHandler, chestId, callback) },
                { childId, kind, message, callback -> giftChildOnMain(controller, mainHandler, childId, kind, message, callback) },
                { libraryId, callback -> takeLibraryQuestOnMain(controller, mainHandler, libraryId, callback) },
                { callback -> loadStarterPackOnMain(controller, mainHandler, callback) },
                { ids, childId, callback -> enableStarterPackOnMain(controller, mainHandler, ids, childId, callback) },
                { callback -> buyChestOnMain(controller, mainHandler, callback) },
                { cosmeticId, callback -> purchaseCosmeticOnMain(controller, mainHandler, cosmeticId, callback) },
                { enabled, callback -> setLibraryEnabledOnMain(controller, mainHandler, enabled, callback) },
                { rewardId, draft, callback -> saveRewardAction(controller, mainHandler, rewardId, draft, callback) },
                { rewardId, callback -> redeemRewardAction(controller, mainHandler, rewardId, callback) },
                { redemptionId, fulfil, comment, callback -> decideRedemptionAction(controller, mainHandler, redemptionId, fulfil, comment, callback) },
                { rewardId, contentType, size, open, callback ->
                    uploadRewardPhotoAction(controller, mainHandler, rewardId, contentType, size, open, callback)
                },
                { callback -> notificationsAction(controller, mainHandler, callback) },
                { ids, callback -> markNotificationsSeenAction(controller, mainHandler, ids, callback) },
                { ids, callback -> markNotificationsReadAction(controller, mainHandler, ids, callback) },
                { before, callback -> notificationHistoryAction(controller, mainHandler, before, callback) },
                { callback -> markAllNotificationsReadAction(controller, mainHandler, callback) },
                { active, onEvent, onReconnect -> collectNotificationsAction(controller, mainHandler, active, onEvent, onReconnect) },
            ),
        route = route,
        mediaQueue = mediaQueue,
        authFlowActions = authFlowActions,
        authLinkCommand = authLinkCommand,
        onAuthLinkConsumed = onAuthLinkConsumed,
        pollInterval = WORKSPACE_POLL_MS,
    )
}
