/*
 * Picks one surface from the session state: the auth flow, a loading poster, a retry panel or the
 * signed-in workspace. It stacks an update prompt, a delivery prompt and a notification toast
 * around that surface inside one Box. Every MutableState it reads belongs to the caller and is
 * read and written through delegates. Writes from asynchronous action callbacks therefore
 * recompose this screen and reach every other holder of the same state. Most workspace actions
 * follow one path: call the action, reload the workspace on success, and store the failure message
 * otherwise.
 */
package ru.dratador.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.temporal.ChronoUnit
import ru.dratador.app.auth.AppNotification
import ru.dratador.app.auth.AuthFlowState
import ru.dratador.app.auth.AuthFlowViewModel
import ru.dratador.app.auth.AuthScaffold
import ru.dratador.app.auth.AuthScreen
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.NotificationPage
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.push.DeliveryEnvironment
import ru.dratador.app.push.DeliveryState
import ru.dratador.app.push.NotificationRouting
import ru.dratador.app.push.NotificationRoutingStore
import ru.dratador.app.push.PushRoute
import ru.dratador.app.push.notificationIsland
import ru.dratador.app.ui.delivery.DeliveryPrompt
import ru.dratador.app.ui.delivery.DeliveryPromptMemory
import ru.dratador.app.ui.design.NotificationToast
import ru.dratador.app.ui.design.burstOf
import ru.dratador.app.ui.prototype.PrototypeWorkspace
import ru.dratador.app.update.AppUpdater
import ru.dratador.app.update.ReleaseInfo
import ru.dratador.app.update.UpdatePrompt
import ru.dratador.app.update.UpdateVerdict

// Main content composable. It lays out the screen for the signed-out, loading, retryable and
// signed-in states, and wires the screen's callbacks to the actions.
@Composable
@Suppress("RestrictedApi", "RedundantLambdaArrow")
internal fun DrataDorScreens(
  headerShown: MutableState<Boolean>,
  state: AuthFlowState?,
  offerDeliveryCheck: Boolean,
  sessionState: SessionState,
  deliveryState: DeliveryState,
  context: Context,
  deliveryMemory: DeliveryPromptMemory,
  auth: AuthFlowViewModel?,
  notification: AppNotification?,
  actions: AuthActions,
  notificationRoutingStore: NotificationRoutingStore,
  routingState: MutableState<NotificationRouting>,
  mediaQueue: MediaQueueActions,
  updateState: MutableState<ReleaseInfo?>,
  updater: AppUpdater,
  updateVerdictState: MutableState<UpdateVerdict>,
  updateDownloading: MutableState<Boolean>,
  promptOffered: MutableState<Boolean>,
  pendingNotificationsState: MutableState<List<AppNotification>>,
  pendingRouteState: MutableState<PushRoute>,
  inboxState: MutableState<NotificationPage>,
  workspaceHolder: MutableState<WorkspaceData?>,
  workspaceErrorState: MutableState<String?>,
  generatedInviteState: MutableState<Invite?>,
  inviteOwner: MutableState<SessionState.Authenticated?>,
  seenNotificationIds: MutableSet<String>,
) {
  // The root (DrataDorContent) owns these states; the screens read and write them through
  // delegates, so polling, deep links and the screens share one copy.
  var pendingRoute by pendingRouteState
  // The first page is merged through withFirstPage, and later pages are appended. After a
  // mark-read the whole inbox is replaced by a fresh first page loaded with an empty cursor.
  var inbox by inboxState
  // Written by successful loadWorkspace callbacks and by onWorkspace. A failed reload leaves the
  // previous workspace in place.
  var workspaceState by workspaceHolder
  // Each failure handler overwrites it with its own message, so only the latest failure is kept.
  // No success path here resets it.
  var workspaceError by workspaceErrorState
  // startInvite fills this state, and onDismissGeneratedInvite sets it to null. The same state
  // object also goes to logout and handleAuthResult.
  var generatedInvite by generatedInviteState
  // remember, not rememberSaveable: it survives recomposition but is reset when the composition
  // is recreated.
  var invitedChildName by remember { mutableStateOf<String?>(null) }
  // onRoutingChange writes the routing to notificationRoutingStore first and then to this state,
  // so the stored copy and the shown copy get the same value.
  var notificationRouting by routingState
  // Read-only here. openNotification and markListSeen receive pendingNotificationsState itself and
  // change the queue through it.
  val pendingNotifications by pendingNotificationsState
  // Setting it to null from the prompt's dismiss removes the prompt. Nothing in this function sets
  // a release again.
  var update by updateState
  val updateVerdict by updateVerdictState
  // This aliases the caller's promptOffered state. A dismissal therefore stays in effect across
  // recompositions for as long as the caller keeps that state.
  var deliveryPromptDismissed by promptOffered
  val topInset = remember { mutableStateOf(0.dp) }
  // The dismiss callback sets both deliveryMemory.offered and deliveryPromptDismissed. Only the
  // latter is a mutableStateOf value, and writing it is what recomposes and hides the prompt.
  // offerDeliveryCheck offers the check again even after it was dismissed once.
  val deliveryPromptAllowed = offerDeliveryCheck || !deliveryMemory.offered
  // The lambda carries the label content so that return@content can leave the whole Box early. It
  // is invoked once at the end of the function.
  val screenContent = @Composable content@{
    Box(modifier = Modifier.fillMaxSize()) {
      // A busy or failed step keeps showing the step it came from.
      val visibleAuthState = when (state) {
        is AuthFlowState.Busy -> state.previous
        is AuthFlowState.Error -> state.previous
        else -> state
      }
      // Busy and Error were unwrapped above, so these steps also count while a request on them
      // runs or fails. For example, Busy(previous = InviteReady) still gives true and keeps the
      // auth screen up even for an authenticated session.
      val showOnboarding = visibleAuthState is AuthFlowState.ChildName ||
        visibleAuthState is AuthFlowState.InviteReady
      // Box draws later children on top, so the update prompt lies beneath the delivery prompt,
      // the screen content and the toast.
      update?.let { release ->
        UpdatePrompt(
          release = release,
          verdict = updateVerdict,
          downloading = updateDownloading.value,
          onUpdate = {
            downloadUpdate(updater, release, updateDownloading)
          },
          onDismiss = { update = null }
        )
      }
      // All four conditions must hold. While any notification waits in the queue the prompt stays
      // hidden, and it can reappear once the queue is empty.
      if (deliveryPromptAllowed && sessionState is SessionState.Authenticated &&
        !deliveryPromptDismissed && pendingNotifications.isEmpty()
      ) {
        // The prompt is composed before the auth branch below. During onboarding with an
        // authenticated session it is still composed but lies beneath the auth screen.
        DeliveryPrompt(
          state = deliveryState,
          onOpen = { setting -> DeliveryEnvironment.open(context, setting) },
          onDismiss = {
            deliveryMemory.offered = true
            deliveryPromptDismissed = true
          }
        )
      }
      // AuthRejected is matched by type, and the other signed-out states by equality. Any of them,
      // or showOnboarding, selects the auth screen.
      if (sessionState == SessionState.SignedOut || sessionState == SessionState.Authenticating ||
        sessionState is SessionState.AuthRejected || showOnboarding
      ) {
        // A signed-out session needs the auth flow: without one (no AuthFlowActions given to the
        // root) requireNotNull throws IllegalArgumentException here.
        AuthScreen(requireNotNull(auth) { "signed out without an auth flow" })
        // The auth screen owns the whole surface; no notification toast is drawn over it.
        return@content
      }
      // Loading shows only the poster scaffold with an empty content lambda, so the user has
      // nothing to press until the session state changes.
      if (sessionState == SessionState.Loading) {
        AuthScaffold(
          "Открываем КвестКарту…",
          "Ваш семейный мир рядом",
          posterRes = R.drawable.onboarding_welcome_poster
        ) { }
      } else if (sessionState is SessionState.Retryable) {
        // Retryable shows the session's message and two actions. Retry keeps the session, and the
        // second button abandons it.
        Column(
          Modifier.padding(24.dp),
          verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
          Text(sessionState.message, color = MaterialTheme.colorScheme.error)
          // actions.retry is passed directly as the click handler, so each tap calls it once with
          // no local guard against repeated taps.
          Button(
            onClick = actions.retry
          ) { Text("Повторить") }
          // abandonSession is called directly here. The workspace's onLogout instead goes through
          // logout, which also receives the auth flow and the invite states.
          Button(
            onClick = actions.abandonSession
          ) { Text("Выйти из аккаунта") }
        }
      } else if (sessionState is SessionState.Authenticated) {
        // pendingRoute is handed over as pushRoute. A route stored by openNotification when the
        // toast is tapped reaches the workspace through it on the next recomposition.
        PrototypeWorkspace(
          pushRoute = pendingRoute,
          onLogout = { logout(auth, actions, generatedInviteState, inviteOwner) },
          inbox = inbox,
          loadInbox = { before ->
            actions.loadNotificationHistory(before) { fetched ->
              // A next page (a cursor from nextBefore) is appended to the items shown.
              fetched.onSuccess { inbox = if (before.isEmpty()) inbox.withFirstPage(it) else it.copy(items = inbox.items + it.items) }
            }
          },
          onMarkNotificationRead = { id ->
            actions.markNotificationsRead(listOf(id)) { _ ->
              actions.loadNotificationHistory("") { refreshed ->
                refreshed.onSuccess { inbox = it }
              }
            }
          },
          onMarkAllNotificationsRead = {
            actions.markAllNotificationsRead { _ ->
              actions.loadNotificationHistory("") { refreshed ->
                refreshed.onSuccess { inbox = it }
              }
            }
          },
          foregroundNotification = notification?.let { notificationIsland(it.kind, it.payload) } ?: "",
          routingCard = notificationRouting,
          onRoutingChange = { routing ->
            notificationRoutingStore.save(routing)
            notificationRouting = routing
          },
          identity = sessionState.identity,
          workspace = workspaceState,
          workspaceError = workspaceError,
          onCreateInvite = { childName ->
            invitedChildName = childName
            startInvite(sessionState, actions, inviteOwner, generatedInviteState, childName)
          },
          generatedInvite = generatedInvite,
          onResumeGeneratedInvite = {
            val invite = generatedInvite
            val childName = invitedChildName
            if (invite != null && childName != null) {
              // The invite is resumed only when both the invite and the child name are set. The
              // session stays: the auth flow shows the invite over it (showOnboarding).
              // invitedChildName is recorded when the request starts, even if createInvite later fails.
              auth?.requestInvite(invite, childName)
            }
          },
          onDismissGeneratedInvite = { generatedInvite = null },
          onCreateTask = { request ->
            actions.createTask(request) { result ->
              result.onSuccess {
                // The reload is issued only after the mutation succeeded. A failed reload is
                // ignored because only onSuccess is handled, so the old workspace stays and no
                // error is set.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onAcceptTask = { taskId ->
            actions.acceptTask(taskId) { result ->
              result.onSuccess {
                // Same path as task creation: accept, then reload. A failure shows its message and
                // leaves the workspace untouched.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onSubmitTask = { taskId ->
            actions.submitTask(taskId, "Готово") { result ->
              result.onSuccess {
                // The submit sends a fixed comment string instead of user input. The reload then
                // picks up the task's new state.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onApproveTask = { taskId ->
            actions.approveTask(taskId) { result ->
              result.onSuccess {
                // A success does not reset workspaceError, so a message from an earlier failure
                // stays in the state after this reload.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onReviseTask = { taskId, comment ->
            actions.reviseTask(taskId, comment) { result ->
              result.onSuccess {
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onDeclineTask = { taskId ->
            actions.declineTask(taskId, "Не смогу выполнить") { result ->
              result.onSuccess {
                // The decline goes out with a fixed reason string. The caller supplies only the
                // task id.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onCancelTask = { taskId ->
            actions.cancelTask(taskId, "Отменено родителем") { result ->
              result.onSuccess {
                // The cancel also uses a fixed reason. The workspace is refreshed only when the
                // server accepts it.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onExtendTask = { taskId ->
            actions.extendTask(
              taskId,
              java.time.Instant.now().plus(1, ChronoUnit.DAYS).toString()
            ) { result ->
              result.onSuccess {
                // The new deadline is now plus exactly 86,400 seconds, sent as an ISO-8601 UTC
                // instant. A tap at 10:00Z therefore asks for 10:00Z on the next day.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onRequestWithdrawal = { amount ->
            actions.requestWithdrawal(amount) { result ->
              result.onSuccess {
                // The amount is passed on unchanged, and no local limit is checked here. A
                // rejected request only sets workspaceError.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onRepairStreak = { localDate ->
            actions.repairStreak(localDate) { result ->
              result.onSuccess {
                // localDate comes from the workspace as is. A successful repair is followed by the
                // same workspace reload.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onSetLook = { look ->
            actions.setLook(look) { result ->
              result.onSuccess {
                // Changing the look reloads the whole workspace rather than patching the look
                // locally.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onOpenChest = { taskId, callback ->
            actions.openChest(taskId) { result ->
              result.onSuccess {
                // The caller's callback gets the chest result before the reload is issued, so it
                // can show the contents without waiting for fresh workspace data.
                callback(it)
                // This reload runs after the callback. On failure the callback is never invoked;
                // only workspaceError is set, with an added retry note.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { error ->
                workspaceError = "${error.message} Повторная попытка откроет тот же сундук."
              }
            }
          },
          onBuyChest = {
            actions.buyChest { result ->
              result.onSuccess {
                // Buying a chest returns nothing used here. Its effect becomes visible only
                // through the reloaded workspace.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onClaimReward = { rewardId ->
            actions.redeemReward(rewardId) { result ->
              result.onSuccess {
                // Redeeming goes through redeemReward although the workspace callback is named
                // onClaimReward. Success reloads the workspace.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onBuyCosmetic = { prizeId ->
            actions.purchaseCosmetic(prizeId) { result ->
              result.onSuccess {
                // A purchased cosmetic shows up only after the reload. A failure leaves the
                // current workspace as it was.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onSaveReward = { rewardId, draft ->
            actions.saveReward(rewardId, draft) { result ->
              result.onSuccess {
                // rewardId and draft are forwarded as given, and success reloads so the saved
                // reward is shown from server data.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onDecideReward = { rewardId, accepted, comment ->
            actions.decideRedemption(rewardId, accepted, comment) { result ->
              result.onSuccess {
                // accepted and comment go to decideRedemption unchanged. Both outcomes follow the
                // usual reload-or-error path.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onSetLibraryEnabled = { enabled ->
            actions.setLibraryEnabled(enabled) { result ->
              result.onSuccess {
                // Toggling the library reloads the workspace, so whatever it shows that depends on
                // the setting comes from the refreshed data.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onUploadRewardPhoto = { rewardId, contentType, bytes, callback ->
            actions.uploadRewardPhoto(rewardId, contentType, bytes, callback) { result ->
              result.onSuccess {
                // The workspace's own callback is passed through to uploadRewardPhoto. This result
                // handler only adds the reload or the error message.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onRequestLibraryQuest = { libraryId ->
            actions.takeLibraryQuest(libraryId) { result ->
              result.onSuccess {
                // Taking a library quest reloads the workspace on success, and any new task it
                // creates appears from that reload.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onCompleteWithdrawal = { withdrawalId ->
            actions.completeWithdrawal(withdrawalId) { result ->
              result.onSuccess {
                // Completing a withdrawal follows the same path. The id is forwarded as received.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          onRejectWithdrawal = { withdrawalId, reason ->
            actions.rejectWithdrawal(withdrawalId, reason) { result ->
              result.onSuccess {
                // reason is passed through unchanged. Failure keeps the current workspace and
                // shows the message.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          loadFamilySettings = actions.loadFamilySettings,
          updateFamilySettings = actions.updateFamilySettings,
          onSendGift = { childId, rewardId, message ->
            actions.giftChild(childId, rewardId, message) { result ->
              result.onSuccess {
                // childId, rewardId and message are forwarded as given. Success reloads so the
                // gift appears in the refreshed data.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          loadStarterPack = actions.loadStarterPack,
          onEnableStarterPack = { keys, childId ->
            actions.enableStarterPack(keys, childId) { result ->
              result.onSuccess {
                // keys and childId are passed to enableStarterPack. The pack's content appears
                // only through the following reload.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          mediaQueue = mediaQueue,
          onSubmitTaskWithMedia = { taskId, comment, attachmentIds ->
            actions.submitTaskWithMedia(taskId, comment, attachmentIds) { result ->
              result.onSuccess {
                // Sent attachments leave the local upload queue.
                mediaQueue.queuedMedia(taskId) { items ->
                  items.filter { it.remoteId in attachmentIds }.forEach { sent ->
                    mediaQueue.remove(sent) { }
                  }
                }
                // Only the items sent as attachmentIds are removed; one queued since stays. The
                // load and removals run through callbacks, so they may finish after the workspace
                // reload has been issued.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
            }
          },
          loadTaskMedia = actions.loadTaskMedia,
          actions = actions,
          onWorkspace = { workspaceState = it },
          onError = { workspaceError = it },
          onDeleteChild = { childId, callback ->
            actions.deleteChild(childId) { result ->
              result.onSuccess {
                // The reload is issued before the caller's callback runs below, but it completes
                // asynchronously, so the callback may run before the new workspace arrives.
                actions.loadWorkspace { ready -> ready.onSuccess { workspaceState = it } }
              }.onFailure { workspaceError = it.message }
              // The callback gets the raw result on both success and failure. This happens after
              // workspaceError has been set for a failure.
              callback(result)
            }
          },
          onDeleteFamily = { confirmation, callback ->
            actions.deleteFamily(confirmation) { result ->
              result.onFailure { workspaceError = it.message }
              // Local invite, session and workspace data are cleared only on success, and the flow
              // is reset; the caller's callback runs afterwards with the result in either case.
              handleAuthResult(callback, auth, generatedInviteState, inviteOwner, workspaceHolder, result)
              // The family is gone, so its session is dropped on this device without a server sign-out.
              result.onSuccess {
                // invitedChildName is local remembered state that handleAuthResult cannot reach,
                // so it is cleared here separately.
                invitedChildName = null
                // Runs only on success and after handleAuthResult, so the local invite and
                // workspace reset come before the session is abandoned.
                actions.abandonSession()
              }
            }
          }
        )
      }
      // Opening the toast marks the whole current burst seen and drops it from the queue, marks the
      // tapped notification read and routes to its target; dismissing only marks the burst seen.
      notification?.let { shown ->
        val burst = burstOf(pendingNotifications)
        // Drawn last in the Box, so the toast lies above every other layer except when the auth
        // branch returned early. burst is computed during composition from the current queue, and
        // both callbacks use that list.
        NotificationToast(
          notification = shown,
          onOpen = {
            openNotification(actions, seenNotificationIds, burst, shown, pendingNotificationsState, pendingRouteState)
          },
          onDismiss = {
            markListSeen(actions, seenNotificationIds, burst, pendingNotificationsState)
          },
          modifier = Modifier.align(Alignment.TopCenter).padding(top = topInset.value)
        )
      }
    }
  }
  // Runs the content lambda once inside this composable, so its early return ends only the lambda.
  screenContent()
}
