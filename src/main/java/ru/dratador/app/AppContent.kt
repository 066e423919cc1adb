/*
 * Sets up the app's root Compose content and the small helpers around it. Helpers read or write a
 * MutableState's value, and a factory builds the auth-flow view model from CreationExtras. Two
 * registration helpers are written to be returned from a DisposableEffect block: each attaches a
 * listener (a download-complete broadcast receiver or a lifecycle observer) and returns an
 * onDispose that detaches it. The listener therefore lives only while the effect is active.
 * appContent provides the header-visibility state as a composition local and hands every state,
 * unchanged, to DrataDorScreens inside a full-size Surface.
 */
package ru.dratador.app

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.dratador.app.auth.AndroidWelcomePlaybackStore
import ru.dratador.app.auth.AppNotification
import ru.dratador.app.auth.AuthFlowActions
import ru.dratador.app.auth.AuthFlowState
import ru.dratador.app.auth.AuthFlowViewModel
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.NotificationPage
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.push.DeliveryState
import ru.dratador.app.push.NotificationRouting
import ru.dratador.app.push.NotificationRoutingStore
import ru.dratador.app.push.PushRoute
import ru.dratador.app.ui.delivery.DeliveryPromptMemory
import ru.dratador.app.ui.design.LocalFloatingHeaderShown
import ru.dratador.app.update.AppUpdater
import ru.dratador.app.update.ReleaseInfo
import ru.dratador.app.update.UpdateVerdict

/**
 * Each read helper just returns state.value. Called during composition, that read subscribes the
 * caller, so it recomposes when the value changes.
 */
private fun readInvite(state: MutableState<Invite?>): Invite? {
    return state.value
}

private fun readAuthenticated(state: MutableState<SessionState.Authenticated>): SessionState.Authenticated {
    return state.value
}

private fun readWorkspace(state: MutableState<WorkspaceData?>): WorkspaceData? {
    return state.value
}

private fun readString(state: MutableState<String>): String {
    return state.value
}

private fun readPushRoute(state: MutableState<PushRoute?>): PushRoute? {
    return state.value
}

private fun readNotificationPage(state: MutableState<NotificationPage?>): NotificationPage? {
    return state.value
}

internal fun readNotifications(state: MutableState<List<AppNotification>>): List<AppNotification> {
    return state.value
}

private fun readRouting(state: MutableState<NotificationRouting>): NotificationRouting {
    return state.value
}

private fun readVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * A write through this helper triggers recomposition of every reader of the same state.
 */
private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The SavedStateHandle comes from the extras, so values the view model stores there can survive
 * process recreation. context is force-unwrapped, so a null context throws NullPointerException
 * before the view model exists.
 */
private fun createAuthFlowViewModel(
    actions: AuthFlowActions,
    context: Context?,
    extras: CreationExtras,
): AuthFlowViewModel {
    // The extras have to come from a ViewModel factory call, because only those carry the
    // saved-state owner this handle is built from.
    val savedState = extras.createSavedStateHandle()
    return AuthFlowViewModel(
        auth = actions,
        savedState = savedState,
        welcomePlaybackStore = AndroidWelcomePlaybackStore(context!!),
    )
}

private fun readReleaseInfo(state: MutableState<ReleaseInfo?>): ReleaseInfo? {
    return state.value
}

private fun readVerdict(state: MutableState<UpdateVerdict?>): UpdateVerdict? {
    return state.value
}

private fun readDownloading(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeDownloading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Each call creates and registers a new DownloadCompleteReceiver bound to the updater and the
 * given downloading state. Calling it again without disposing the first effect leaves two
 * receivers that both react to each completion.
 */
internal fun registerDownloadReceiver(
    context: Context,
    updater: AppUpdater,
    state: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val receiver = DownloadCompleteReceiver(updater, state)
    // The completion broadcast is sent by the system download provider, so the receiver must be exported.
    ContextCompat.registerReceiver(
        context,
        receiver,
        IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
        ContextCompat.RECEIVER_EXPORTED,
    )
    // Unregistering goes through the same context the receiver was registered on. A different
    // context would not know this receiver.
    return scope.onDispose { context.unregisterReceiver(receiver) }
}

private fun readResumed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Keeps the state true from ON_RESUME until the next ON_PAUSE. The lifecycle replays missed events
 * to a newly added observer, so if the owner is already resumed, the state becomes true right
 * away.
 */
private fun registerResumeObserver(
    lifecycleOwner: LifecycleOwner,
    state: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // ON_START, ON_STOP and ON_DESTROY are ignored. ON_PAUSE always comes before ON_STOP,
            // so after a stop the value is already false.
            when (event) {
                Lifecycle.Event.ON_RESUME -> state.value = true
                Lifecycle.Event.ON_PAUSE -> state.value = false
                else -> Unit
            }
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops writes to the state once the effect leaves
    // composition.
    return scope.onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

/**
 * Only passes its arguments through; it holds no state of its own.
 */
@Composable
internal fun appContent(
    shown: MutableState<Boolean>,
    authState: AuthFlowState?,
    offerDeliveryCheck: Boolean,
    session: SessionState,
    delivery: DeliveryState,
    context: Context,
    memory: DeliveryPromptMemory,
    model: AuthFlowViewModel?,
    notification: AppNotification?,
    authActions: AuthActions,
    routingStore: NotificationRoutingStore,
    routing: MutableState<NotificationRouting>,
    mediaActions: MediaQueueActions,
    release: MutableState<ReleaseInfo?>,
    updater: AppUpdater,
    verdict: MutableState<UpdateVerdict>,
    downloading: MutableState<Boolean>,
    promptOffered: MutableState<Boolean>,
    popupQueue: MutableState<List<AppNotification>>,
    route: MutableState<PushRoute>,
    history: MutableState<NotificationPage>,
    workspace: MutableState<WorkspaceData?>,
    workspaceError: MutableState<String?>,
    invite: MutableState<Invite?>,
    inviteOwner: MutableState<SessionState.Authenticated?>,
    ids: MutableSet<String>,
) {
    // The same MutableState is provided here and passed to DrataDorScreens, so a write through
    // either path is seen by both.
    CompositionLocalProvider(LocalFloatingHeaderShown provides shown) {
        // The Surface fills the screen and gives every screen below the theme's surface background
        // and content colour.
        Surface(Modifier.fillMaxSize()) {
            // Arguments are positional. Several have the same type (three MutableState<Boolean>),
            // so swapping two of them would still compile but would connect the wrong state to a
            // screen.
            DrataDorScreens(shown, authState, offerDeliveryCheck, session, delivery, context, memory, model, notification, authActions, routingStore, routing, mediaActions, release, updater, verdict, downloading, promptOffered, popupQueue, route, history, workspace, workspaceError, invite, inviteOwner, ids)
        }
    }
}
