/*
 * Root composable that keeps the app's screen-level state and hands it to appContent inside the
 * theme. The session state and whether the screen is resumed decide which effects run. While the
 * session is authenticated and the screen is resumed, three effects fill workspace, history and
 * popupQueue: a one-time load, a polling loop and a live stream. The shared dismissed set keeps
 * ids out of popupQueue. Separately, an update check runs once, and auth link commands are sent to
 * the auth view model when one exists.
 */
package ru.dratador.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dratador.app.auth.AppNotification
import ru.dratador.app.auth.AuthFlowActions
import ru.dratador.app.auth.AuthFlowViewModel
import ru.dratador.app.auth.AuthLinkCommand
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.NotificationPage
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.push.NotificationRoutingStore
import ru.dratador.app.push.PushRoute
import ru.dratador.app.ui.delivery.DeliveryPromptMemory
import ru.dratador.app.ui.delivery.rememberDeliveryState
import ru.dratador.app.ui.design.heaviestOfBurst
import ru.dratador.app.ui.design.systemReducedMotion
import ru.dratador.app.ui.theme.DrataDorTheme
import ru.dratador.app.update.AppUpdater
import ru.dratador.app.update.ReleaseInfo
import ru.dratador.app.update.UpdateVerdict

/**
 * Root content: wires session, auth deep links, app updates and notification polling
 * into the themed screens.
 */
@Composable
internal fun DrataDorContent(
    state: SessionState,
    actions: AuthActions,
    route: PushRoute = PushRoute.HOME,
    mediaQueue: MediaQueueActions = MediaQueueActions(),
    authFlowActions: AuthFlowActions? = null,
    authLinkCommand: AuthLinkCommand? = null,
    onAuthLinkConsumed: () -> Unit = {},
    pollInterval: Long = 15000L,
    offerDeliveryCheck: Boolean = false
) {
    // invite and inviteOwner go to appContent as a pair, and the effect keyed on state below
    // clears them together.
    val invite = remember { mutableStateOf<Invite?>(null) }
    val inviteOwner = remember { mutableStateOf<SessionState.Authenticated?>(null) }
    val workspace = remember { mutableStateOf<WorkspaceData?>(null) }
    val workspaceError = remember { mutableStateOf<String?>(null) }
    // This starts from the first route, and the effect on the next line overwrites it whenever a
    // different route is passed in.
    val pendingRoute = remember { mutableStateOf(route) }
    val history = remember { mutableStateOf(NotificationPage()) }
    val popupQueue = remember { mutableStateOf(emptyList<AppNotification>()) }
    // This is a plain set, not snapshot state, so adding to it never triggers recomposition. The
    // poll, the stream and appContent share it to filter notification ids.
    val dismissed = remember { mutableSetOf<String>() }
    LaunchedEffect(route) { pendingRoute.value = route }
    val applicationContext = LocalContext.current.applicationContext
    val deliveryState = rememberDeliveryState()
    val routingStore =
        remember(applicationContext) { NotificationRoutingStore(applicationContext) }
    // The saved routing is read once for each store instance.
    val notificationRouting = remember(routingStore) { mutableStateOf(routingStore.load()) }
    val deliveryPromptMemory =
        remember(applicationContext) { DeliveryPromptMemory(applicationContext) }
    // This copy of offered is taken once, on first composition.
    val promptOffers = remember { mutableStateOf(deliveryPromptMemory.offered) }
    // The view model exists only when authFlowActions is given. The factory runs only when the
    // model is first created in its owner, so SideEffect pushes the current authFlowActions after
    // every committed composition.
    val authViewModel: AuthFlowViewModel? =
        if (authFlowActions != null) {
            val model =
                viewModel<AuthFlowViewModel>(
                    factory =
                        viewModelFactory {
                            initializer { AuthFlowViewModel(authFlowActions, applicationContext, this) }
                        },
                )
            SideEffect { model.updateActions(authFlowActions) }
            model
        } else {
            null
        }
    // This is null when there is no view model.
    val authState = authViewModel?.states?.collectAsState()?.value
    val updater =
        remember(applicationContext) { AppUpdater(applicationContext) }
    val offeredRelease = remember { mutableStateOf<ReleaseInfo?>(null) }
    val updateVerdict = remember { mutableStateOf(UpdateVerdict.UP_TO_DATE) }
    val updateDownloading = remember { mutableStateOf(false) }

    // This runs once per entry into composition. Because && binds tighter than ||, the test reads
    // REQUIRED || (OPTIONAL && mayAskAgain()). A required release is always offered. An optional
    // one is offered only if the updater may ask again, and the ask is recorded before it is
    // shown.
    LaunchedEffect(Unit) {
        val release = withContext(Dispatchers.IO) { updater.check() }
        if (release != null) {
            val verdict = updater.verdict(release)
            if (verdict == UpdateVerdict.REQUIRED || verdict == UpdateVerdict.OPTIONAL && updater.mayAskAgain()) {
                if (verdict == UpdateVerdict.OPTIONAL) updater.rememberAsked()
                offeredRelease.value = release
                updateVerdict.value = verdict
            }
        }
    }
    // The effect scope is passed in so the receiver registration can produce this effect's dispose
    // result.
    DisposableEffect(applicationContext) {
        registerDownloadReceiver(applicationContext, updater, updateDownloading, this)
    }

    // This reruns whenever the command or the view model changes. For JoinChild, the child flow is
    // chosen, the code is filled in and then submitted, in that order. The command is reported
    // consumed only when a view model handled it, so without one it stays pending.
    LaunchedEffect(authLinkCommand, authViewModel) {
        when (authLinkCommand) {
            is AuthLinkCommand.VerifyEmail -> authViewModel?.onEmailLink(authLinkCommand.challengeId, authLinkCommand.token)
            is AuthLinkCommand.JoinChild -> {
                authViewModel?.chooseChild()
                authViewModel?.updateChildCode(authLinkCommand.code)
                authViewModel?.submitChildCode()
            }
            null -> Unit
        }
        if (authLinkCommand != null && authViewModel != null) {
            onAuthLinkConsumed()
        }
    }

    // Drop invite and workspace data when the user signs out or another account signs in.
    LaunchedEffect(state) {
        // Example: with invite owner A, a new state for account B clears the data. A state equal
        // to A, or no owner at all, leaves it. workspaceError is not touched here.
        if (state == SessionState.SignedOut ||
            state is SessionState.Authenticated && inviteOwner.value != null && inviteOwner.value != state
        ) {
            invite.value = null
            inviteOwner.value = null
            workspace.value = null
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val screenResumed = remember { mutableStateOf(false) }
    // addObserver replays events up to the current state, so screenResumed becomes true at once if
    // the screen is already resumed. ON_PAUSE has target STARTED, which sets it back to false.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                screenResumed.value = event.targetState.isAtLeast(Lifecycle.State.RESUMED)
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // This does a single immediate load of workspace, the first history page and notifications,
    // each time the session is authenticated and the screen resumes.
    LaunchedEffect(state, screenResumed.value) {
        if (state !is SessionState.Authenticated || !screenResumed.value) return@LaunchedEffect
        // Results arriving after this effect ends are ignored.
        var active = true
        try {
            withContext(Dispatchers.IO) {
                actions.loadWorkspace { result ->
                    if (active) {
                        result.onSuccess {
                            workspace.value = it
                            workspaceError.value = null
                        }
                    }
                }
                actions.loadNotificationHistory("") { result ->
                    if (active) {
                        result.onSuccess { history.value = history.value.withFirstPage(it) }
                    }
                }
                actions.loadNotifications { result ->
                    if (active) {
                        result.onSuccess { notifications ->
                            val known = popupQueue.value.map { it.id }.toSet() + dismissed
                            val fresh = notifications.filter { it.id !in known }
                            popupQueue.value = popupQueue.value + showable(routingStore, fresh, actions)
                        }
                    }
                }
            }
        } finally {
            active = false
        }
    }

    // This loop makes the same three requests, then waits pollInterval, which defaults to 15000
    // ms. It ends when the effect is cancelled at delay, either because state changes or because
    // the screen leaves RESUMED.
    LaunchedEffect(state, screenResumed.value) {
        if (state !is SessionState.Authenticated || !screenResumed.value) return@LaunchedEffect
        while (true) {
            actions.loadWorkspace { result ->
                result.onSuccess {
                    workspace.value = it
                    workspaceError.value = null
                }
                val error = result.exceptionOrNull()
                // An error is shown only while no workspace has been loaded yet.
                if (error != null && workspace.value == null) {
                    workspaceError.value = error.message
                }
            }
            actions.loadNotificationHistory("") { result ->
                result.onSuccess { history.value = history.value.withFirstPage(it) }
            }
            actions.loadNotifications { result ->
                result.onSuccess { notifications ->
                    val known = popupQueue.value.map { it.id }.toSet() + dismissed
                    val fresh = notifications.filter { it.id !in known }
                    popupQueue.value = popupQueue.value + showable(routingStore, fresh, actions)
                    // New notifications trigger one more workspace load, so data tied to them is
                    // refreshed in the same pass.
                    if (fresh.isNotEmpty()) {
                        actions.loadWorkspace { refreshed ->
                            refreshed.onSuccess {
                                workspace.value = it
                                workspaceError.value = null
                            }
                        }
                    }
                }
            }
            delay(pollInterval)
        }
    }

    // The live notification stream between polls, while signed in and on screen. It blocks its
    // thread, so it runs on IO and stops when listening drops as this effect ends.
    LaunchedEffect(state, screenResumed.value) {
        if (state !is SessionState.Authenticated || !screenResumed.value) return@LaunchedEffect
        // The flag is atomic because the IO worker reads it from another thread.
        val listening = AtomicBoolean(true)
        // This is a child of the effect's coroutine, so it is cancelled along with the effect.
        launch(Dispatchers.IO) {
            collectNotificationUpdates(actions, listening, dismissed, routingStore, popupQueue, history, workspace, workspaceError)
        }
        try {
            // This keeps the effect suspended until its keys change or it leaves composition. The
            // finally block then clears the flag.
            awaitCancellation()
        } finally {
            listening.set(false)
        }
    }

    val headerShown = remember { mutableStateOf(false) }
    // This is recomputed from the whole popup queue on every recomposition. It is shown only while
    // authenticated.
    val presentationHead = heaviestOfBurst(popupQueue.value)

    // The first argument is true only for an authenticated identity whose role is "parent".
    DrataDorTheme(
        (state as? SessionState.Authenticated)?.identity?.role == "parent",
        systemReducedMotion(),
    ) {
        // The state holders themselves are passed, not their values, so appContent can both read
        // and write the shared state.
        appContent(
            headerShown,
            authState,
            offerDeliveryCheck,
            state,
            deliveryState,
            applicationContext,
            deliveryPromptMemory,
            authViewModel,
            if (state is SessionState.Authenticated) presentationHead else null,
            actions,
            routingStore,
            notificationRouting,
            mediaQueue,
            offeredRelease,
            updater,
            updateVerdict,
            updateDownloading,
            promptOffers,
            popupQueue,
            pendingRoute,
            history,
            workspace,
            workspaceError,
            invite,
            inviteOwner,
            dismissed,
        )
    }
}
