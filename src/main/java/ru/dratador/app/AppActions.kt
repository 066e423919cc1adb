/*
 * Turns the outcomes of auth, invite, workspace, notification and update calls into writes on
 * Compose MutableState holders that the caller passes in. Requests go through AuthActions, and
 * their results come back through callbacks that write state with the small setters at the end of
 * the file. Many private helpers reload the workspace after a successful result; the loaded data
 * replaces the workspace and clears the workspace message. The notification helpers keep a
 * caller-owned seenIds set and the notification queue in step with the server calls that mark
 * items seen or read.
 */
package ru.dratador.app

import androidx.compose.runtime.MutableState
import ru.dratador.app.auth.AppNotification
import ru.dratador.app.auth.AuthFlowViewModel
import ru.dratador.app.auth.Chest
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.NotificationPage
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.push.NotificationDelivery
import ru.dratador.app.push.NotificationRouting
import ru.dratador.app.push.NotificationRoutingStore
import ru.dratador.app.push.PushRoute
import ru.dratador.app.push.deliveryOf
import ru.dratador.app.push.notificationRoute
import ru.dratador.app.update.AppUpdater
import ru.dratador.app.update.ReleaseInfo
import ru.dratador.app.update.UpdateVerdict

/**
 * The flag is raised before download is called, so it is already set while download runs. A null
 * return lowers it again, while any non-null return leaves it raised.
 */
internal fun downloadUpdate(updater: AppUpdater, info: ReleaseInfo, state: MutableState<Boolean>) {
    writeDownloading(state, true)
    if (updater.download(info) == null) writeDownloading(state, false)
}

/**
 * The state must be SessionState.Authenticated, or the cast throws ClassCastException before
 * anything is written. The session is stored before the invite request starts, and the invite is
 * written later by the callback.
 */
internal fun startInvite(state: SessionState, actions: AuthActions, authState: MutableState<SessionState.Authenticated?>, inviteState: MutableState<Invite?>, childName: String) {
    val authenticated = state as SessionState.Authenticated
    setAuthenticated(authState, authenticated)
    actions.createInvite(childName, { setInvite(inviteState, it) })
}

/**
 * The invite and session holders are cleared and the view model is reset before actions.logout is
 * invoked, so both holders are already empty when that call runs.
 */
internal fun logout(model: AuthFlowViewModel?, actions: AuthActions, inviteState: MutableState<Invite?>, authState: MutableState<SessionState.Authenticated?>) {
    setInvite(inviteState, null)
    setAuthenticated(authState, null)
    model?.reset()
    actions.logout()
}

/**
 * When the result succeeded, the workspace is reloaded and the loaded data replaces workspaceState
 * and clears workspaceMessage. A failed result, or a failed load, leaves both holders untouched.
 */
private fun refreshWorkspaceResult17(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

/**
 * Only isSuccess of the result is read, never its value, so a Result of any type can be passed
 * here.
 */
private fun refreshWorkspaceResult18(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

/**
 * workspaceMessage is cleared only after a new workspace has loaded, so an earlier message
 * survives a reload that fails.
 */
private fun refreshWorkspaceResult19(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult20(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

/**
 * Inside the load callback the workspace is written first and the message is cleared second.
 */
private fun refreshWorkspaceResult21(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult22(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult23(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

/**
 * On success the chest goes to onChest before the workspace reload is requested. A failed result
 * reaches neither onChest nor the reload.
 */
private fun chestThenRefresh(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    onChest: (Chest) -> Unit,
    result: Result<Chest>,
) {
    result.getOrNull()?.let(onChest)
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult25(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult26(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult27(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult28(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult29(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

/**
 * A failed result returns without any call to AuthActions.
 */
private fun refreshWorkspaceResult30(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult31(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult32(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult33(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult34(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

/**
 * On success the invite, session and workspace holders are cleared and the view model is reset
 * before onResult runs, so the callback sees the cleared state. A failure changes no state and is
 * still forwarded.
 */
internal fun handleAuthResult(
    onResult: (Result<Unit>) -> Unit,
    model: AuthFlowViewModel?,
    inviteState: MutableState<Invite?>,
    authState: MutableState<SessionState.Authenticated?>,
    workspaceState: MutableState<WorkspaceData?>,
    result: Result<Unit>,
) {
    if (result.isSuccess) {
        setInvite(inviteState, null)
        setAuthenticated(authState, null)
        setWorkspace(workspaceState, null)
        model?.reset()
    }
    onResult(result)
}

private fun refreshWorkspaceResult35(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

private fun refreshWorkspaceResult36(
    actions: AuthActions,
    workspaceState: MutableState<WorkspaceData?>,
    workspaceMessage: MutableState<String?>,
    result: Result<*>,
) {
    refreshWorkspace(result, actions) {
        setWorkspace(workspaceState, it)
        setText(workspaceMessage, null)
    }
}

/**
 * Marks the shown batch as seen and drops it from the queue, then marks the tapped
 * notification as read and routes to its target.
 */
internal fun openNotification(
    actions: AuthActions,
    seenIds: MutableSet<String>,
    notifications: List<AppNotification>,
    notification: AppNotification,
    notificationsState: MutableState<List<AppNotification>>,
    pushRouteState: MutableState<PushRoute>,
) {
    // The whole shown batch is added to seenIds before either server call is made, not only the
    // tapped notification.
    val ids = notifications.map { it.id }
    seenIds += ids
    // drop removes as many items from the head of the current queue as the batch holds, so the
    // batch must be the front of the queue. For example, a queue of 5 with a batch of 2 keeps the
    // items at positions 3 to 5.
    setNotifications(notificationsState, readNotifications(notificationsState).drop(notifications.size))
    // Both server callbacks are empty, so a failure to mark notifications seen or read is not
    // reported and the local queue is not restored.
    actions.markNotificationsSeen(ids) { }
    actions.markNotificationsRead(listOf(notification.id)) { }
    // The route comes only from the tapped notification's kind, payload, taskId and withdrawalId,
    // not from the other notifications in the batch.
    setPushRoute(
        pushRouteState,
        notificationRoute(
            notification.kind,
            notification.payload,
            notification.taskId,
            notification.withdrawalId,
        ),
    )
}

/**
 * Does the same seen-bookkeeping as openNotification, but marks nothing read and leaves the route
 * unchanged. For example, a queue of 4 with all 4 shown becomes empty.
 */
internal fun markListSeen(
    actions: AuthActions,
    seenIds: MutableSet<String>,
    notifications: List<AppNotification>,
    notificationsState: MutableState<List<AppNotification>>,
) {
    val ids = notifications.map { it.id }
    seenIds += ids
    setNotifications(notificationsState, readNotifications(notificationsState).drop(notifications.size))
    actions.markNotificationsSeen(ids) { }
}

/**
 * Drops notifications whose kind is delivered silently and marks them as seen; returns the rest.
 */
internal fun showable(store: NotificationRoutingStore, arrived: List<AppNotification>, actions: AuthActions): List<AppNotification> {
    // An empty arrival list is returned at once, so the routing store is not loaded.
    if (arrived.isEmpty()) return arrived
    val routing = store.load()
    // partition keeps arrival order in both lists. With arrivals A (silent), B and C (silent), A
    // and C are marked seen in one call and [B] is returned.
    val (silent, rest) = arrived.partition { deliveryOf(routing, it.kind) == NotificationDelivery.SILENT }
    // No server call is made when none of the arrivals is silent.
    if (silent.isNotEmpty()) actions.markNotificationsSeen(silent.map { it.id }, ::ignoreSeenResult)
    return rest
}

/**
 * Discards the outcome of marking silent notifications seen; the suppression covers the parameter
 * it never reads.
 */
@Suppress("UNUSED_PARAMETER")
private fun ignoreSeenResult(result: Result<Unit>) = Unit

/**
 * Only a successful result starts a load. The lambda's result shadows the outer one and holds the
 * load outcome; if the load fails, onLoaded is not called.
 */
private fun refreshWorkspace(result: Result<*>, actions: AuthActions, onLoaded: (WorkspaceData) -> Unit) {
    if (result.isSuccess) {
        actions.loadWorkspace { result -> result.getOrNull()?.let(onLoaded) }
    }
}

/**
 * Each setter below is a single assignment to a Compose MutableState, and that assignment notifies
 * the composables reading the state so they recompose.
 */
internal fun setSessionState(state: MutableState<SessionState>, value: SessionState) {
    state.value = value
}

private fun setInvite(state: MutableState<Invite?>, value: Invite?) {
    state.value = value
}

private fun setAuthenticated(state: MutableState<SessionState.Authenticated?>, value: SessionState.Authenticated?) {
    state.value = value
}

internal fun setWorkspace(state: MutableState<WorkspaceData?>, value: WorkspaceData?) {
    state.value = value
}

internal fun setText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPushRoute(state: MutableState<PushRoute>, value: PushRoute) {
    state.value = value
}

internal fun setNotificationPage(state: MutableState<NotificationPage>, value: NotificationPage) {
    state.value = value
}

/**
 * The list passed in replaces the whole queue; callers build it with drop rather than editing the
 * current list in place.
 */
internal fun setNotifications(state: MutableState<List<AppNotification>>, value: List<AppNotification>) {
    state.value = value
}

private fun setRouting(state: MutableState<NotificationRouting>, value: NotificationRouting) {
    state.value = value
}

private fun setReleaseInfo(state: MutableState<ReleaseInfo?>, value: ReleaseInfo?) {
    state.value = value
}

/**
 * UpdateVerdict is non-nullable, so this holder always has a verdict, unlike the nullable release
 * info written by the setter above.
 */
private fun setVerdict(state: MutableState<UpdateVerdict>, value: UpdateVerdict) {
    state.value = value
}
