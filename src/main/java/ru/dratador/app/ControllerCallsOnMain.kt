/*
 * Forwards each request to one SessionController method and moves the reply onto the given
 * Handler's thread before the caller sees it. Each internal OnMain function passes its arguments
 * through unchanged, along with a lambda that, when the controller reports a Result, posts a
 * Runnable that calls the caller's callback. Most callbacks get that Result untouched, failure
 * exception included; the invite path is the only one that turns it into a nullable value. Session
 * state takes a longer path: the observer posts each value, and the posted Runnable writes it into
 * the MutableState through setSessionState. Nothing here runs work itself, so ordering and
 * threading follow from the controller's callback timing plus Handler queue order.
 */
package ru.dratador.app

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import ru.dratador.app.auth.Chest
import ru.dratador.app.auth.FamilySettings
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.LibraryQuest
import ru.dratador.app.auth.Progress
import ru.dratador.app.auth.RemoteCollection
import ru.dratador.app.auth.RemoteLook
import ru.dratador.app.auth.RemoteMedia
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.RemoteWithdrawal
import ru.dratador.app.auth.SessionController
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.TaskDraftRequest
import ru.dratador.app.auth.WorkspaceData

// Wrappers that run session controller calls and hand their results back on the main handler.

private fun readSessionState(state: MutableState<SessionState>): SessionState = state.value

// Subscribes to session changes, restores the saved session and detaches when the effect leaves.
private fun DisposableEffectScope.observeSession(
    controller: SessionController,
    handler: Handler,
    state: MutableState<SessionState>
): DisposableEffectResult {
    // The observer is registered before restore runs, so a state that restore pushes to observers
    // is caught. Each emitted value becomes its own post, so values reach the MutableState in
    // emission order.
    controller.observe { value -> postSessionState(handler, state, value) }
    controller.restore()
    // Unsubscribe is paired with the observe call above; without it the controller would keep the
    // lambda, and through it the handler and state, after the effect leaves composition.
    return onDispose { controller.unsubscribe() }
}

private fun postSessionState(
    handler: Handler,
    state: MutableState<SessionState>,
    value: SessionState
) {
    // Posting moves the MutableState write onto the handler's thread instead of whatever thread
    // the controller uses for the observer. The Boolean returned by post is ignored, so if the
    // handler's looper has quit the value is dropped silently.
    handler.post { applySessionState(value, state) }
}

private fun applySessionState(
    value: SessionState,
    state: MutableState<SessionState>
) {
    // Runs inside the posted Runnable, so it only ever runs on the handler's thread.
    setSessionState(state, value)
}

internal fun createInviteOnMain(
    controller: SessionController,
    handler: Handler,
    childName: String,
    callBack: (Invite?) -> Unit
) {
    // childName is passed through as given; an empty or duplicate name is not checked here.
    controller.createInvite(childName) { result -> postInviteResult(handler, callBack, result) }
}

private fun postInviteResult(
    handler: Handler,
    callBack: (Invite?) -> Unit,
    result: Result<Invite>
) {
    // The invite callback takes a plain Invite? rather than a Result, so the cause of a failure is
    // not passed on to the caller.
    handler.post { deliverInvite(callBack, result) }
}

// A failed invite is reported as null.
private fun deliverInvite(
    callBack: (Invite?) -> Unit,
    result: Result<Invite>
) {
    // The Result is unwrapped only inside the posted Runnable, so both an Invite and a null reach
    // the callback on the handler's thread.
    callBack(result.getOrNull())
}

internal fun loadWorkspaceOnMain(
    controller: SessionController,
    handler: Handler,
    callBack: (Result<WorkspaceData>) -> Unit
) {
    // Unlike the invite path, the workspace Result keeps its failure exception, so the caller can
    // tell why loading failed.
    controller.loadWorkspace { result -> postWorkspaceResult(handler, callBack, result) }
}

private fun postWorkspaceResult(
    handler: Handler,
    callBack: (Result<WorkspaceData>) -> Unit,
    result: Result<WorkspaceData>
) {
    // The callback runs later, on the handler's thread, even if the controller replied
    // synchronously on that same thread.
    handler.post { callBack(result) }
}

internal fun createTaskOnMain(
    controller: SessionController,
    handler: Handler,
    draft: TaskDraftRequest,
    callBack: (Result<RemoteTask>) -> Unit
) {
    // The draft object is handed over as is; any validation of its fields belongs to the
    // controller.
    controller.createTask(draft) { result -> postCreateTaskResult(handler, callBack, result) }
}

private fun postCreateTaskResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    // Same hop as the other task actions: success carries the RemoteTask returned by the
    // controller, failure carries its exception.
    handler.post { callBack(result) }
}

internal fun acceptTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<RemoteTask>) -> Unit
) {
    // Only the id is sent; accepting needs no comment, unlike submit, revise, decline and cancel.
    controller.acceptTask(id) { result -> postAcceptTaskResult(handler, callBack, result) }
}

private fun postAcceptTaskResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    handler.post { callBack(result) }
}

internal fun submitTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<RemoteTask>) -> Unit
) {
    // comment is forwarded as given, so an empty string reaches the controller unchanged.
    controller.submitTask(id, comment) { result -> postSubmitTaskResult(handler, callBack, result) }
}

private fun postSubmitTaskResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    handler.post { callBack(result) }
}

internal fun approveTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<RemoteTask>) -> Unit
) {
    // approve, like accept, sends only the id.
    controller.approveTask(id) { result -> postApproveTaskResult(handler, callBack, result) }
}

private fun postApproveTaskResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    handler.post { callBack(result) }
}

internal fun reviseTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<RemoteTask>) -> Unit
) {
    // Revise, decline and cancel share the shape (id, comment) and differ only in the controller
    // method they call.
    controller.reviseTask(id, comment) { result -> postReviseTaskResult(handler, callBack, result) }
}

private fun postReviseTaskResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    handler.post { callBack(result) }
}

internal fun declineTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<RemoteTask>) -> Unit
) {
    controller.declineTask(id, comment) { result -> postDeclineTaskResult(handler, callBack, result) }
}

private fun postDeclineTaskResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    handler.post { callBack(result) }
}

internal fun cancelTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<RemoteTask>) -> Unit
) {
    // Cancel results come back through their own post helper, though its body matches the other
    // task helpers.
    controller.cancelTask(id, comment) { result -> postCancelTaskResult(handler, callBack, result) }
}

private fun postCancelTaskResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    handler.post { callBack(result) }
}

internal fun extendTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    deadline: String,
    callBack: (Result<RemoteTask>) -> Unit
) {
    // deadline is a String here; no parsing or format check happens before the controller receives
    // it.
    controller.extendTask(id, deadline) { result -> postExtendTaskResult(handler, callBack, result) }
}

private fun postExtendTaskResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    handler.post { callBack(result) }
}

internal fun requestWithdrawalOnMain(
    controller: SessionController,
    handler: Handler,
    amount: Long,
    callBack: (Result<RemoteWithdrawal>) -> Unit
) {
    // amount is forwarded unchanged, so zero or negative values reach the controller exactly as
    // the caller gave them.
    controller.requestWithdrawal(amount) { result -> postRequestWithdrawalResult(handler, callBack, result) }
}

private fun postRequestWithdrawalResult(
    handler: Handler,
    callBack: (Result<RemoteWithdrawal>) -> Unit,
    result: Result<RemoteWithdrawal>
) {
    // The callback gets a RemoteWithdrawal on success; the withdrawal functions below use the same
    // result type.
    handler.post { callBack(result) }
}

internal fun completeWithdrawalOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<RemoteWithdrawal>) -> Unit
) {
    // Completing takes only the withdrawal id, while rejecting also sends a comment.
    controller.completeWithdrawal(id) { result -> postCompleteWithdrawalResult(handler, callBack, result) }
}

private fun postCompleteWithdrawalResult(
    handler: Handler,
    callBack: (Result<RemoteWithdrawal>) -> Unit,
    result: Result<RemoteWithdrawal>
) {
    handler.post { callBack(result) }
}

internal fun rejectWithdrawalOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<RemoteWithdrawal>) -> Unit
) {
    controller.rejectWithdrawal(id, comment) { result -> postRejectWithdrawalResult(handler, callBack, result) }
}

private fun postRejectWithdrawalResult(
    handler: Handler,
    callBack: (Result<RemoteWithdrawal>) -> Unit,
    result: Result<RemoteWithdrawal>
) {
    handler.post { callBack(result) }
}

internal fun loadFamilySettingsOnMain(
    controller: SessionController,
    handler: Handler,
    callBack: (Result<FamilySettings>) -> Unit
) {
    // Loading and updating family settings both reply with FamilySettings, so a caller can use the
    // returned value in place of what it sent.
    controller.loadFamilySettings { result -> postLoadFamilySettingsResult(handler, callBack, result) }
}

private fun postLoadFamilySettingsResult(
    handler: Handler,
    callBack: (Result<FamilySettings>) -> Unit,
    result: Result<FamilySettings>
) {
    handler.post { callBack(result) }
}

internal fun updateFamilySettingsOnMain(
    controller: SessionController,
    handler: Handler,
    settings: FamilySettings,
    callBack: (Result<FamilySettings>) -> Unit
) {
    // The settings object is sent whole; this wrapper does not compare it with previously loaded
    // settings.
    controller.updateFamilySettings(settings) { result -> postUpdateFamilySettingsResult(handler, callBack, result) }
}

private fun postUpdateFamilySettingsResult(
    handler: Handler,
    callBack: (Result<FamilySettings>) -> Unit,
    result: Result<FamilySettings>
) {
    handler.post { callBack(result) }
}

internal fun deleteChildOnMain(
    controller: SessionController,
    handler: Handler,
    childId: String,
    callBack: (Result<Unit>) -> Unit
) {
    // Result<Unit> carries no payload; the caller learns only success or the failure exception.
    controller.deleteChild(childId) { result -> postDeleteChildResult(handler, callBack, result) }
}

private fun postDeleteChildResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

internal fun deleteFamilyOnMain(
    controller: SessionController,
    handler: Handler,
    confirmation: String,
    callBack: (Result<Unit>) -> Unit
) {
    // confirmation is passed through unchecked; whether it matches anything is decided by the
    // controller.
    controller.deleteFamily(confirmation) { result -> postDeleteFamilyResult(handler, callBack, result) }
}

private fun postDeleteFamilyResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

internal fun submitTaskWithMediaOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    media: List<String>,
    callBack: (Result<RemoteTask>) -> Unit
) {
    // media is a list of strings forwarded as given; an empty list is not handled specially here.
    controller.submitTaskWithMedia(id, comment, media) { result -> postSubmitTaskWithMediaResult(handler, callBack, result) }
}

private fun postSubmitTaskWithMediaResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    handler.post { callBack(result) }
}

internal fun taskMediaOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<List<RemoteMedia>>) -> Unit
) {
    // The reply is a list of RemoteMedia for the given task id; an empty list arrives as a
    // success, not a failure.
    controller.taskMedia(id) { result -> postTaskMediaResult(handler, callBack, result) }
}

private fun postTaskMediaResult(
    handler: Handler,
    callBack: (Result<List<RemoteMedia>>) -> Unit,
    result: Result<List<RemoteMedia>>
) {
    handler.post { callBack(result) }
}

internal fun repairStreakOnMain(
    controller: SessionController,
    handler: Handler,
    date: String,
    callBack: (Result<Progress>) -> Unit
) {
    // date is a String forwarded without parsing; the reply is the Progress value the controller
    // returns.
    controller.repairStreak(date) { result -> postRepairStreakResult(handler, callBack, result) }
}

private fun postRepairStreakResult(
    handler: Handler,
    callBack: (Result<Progress>) -> Unit,
    result: Result<Progress>
) {
    handler.post { callBack(result) }
}

internal fun setLookOnMain(
    controller: SessionController,
    handler: Handler,
    look: RemoteLook,
    callBack: (Result<RemoteLook>) -> Unit
) {
    // The callback receives the RemoteLook from the controller's result, not the look passed in
    // here.
    controller.setLook(look) { result -> postSetLookResult(handler, callBack, result) }
}

private fun postSetLookResult(
    handler: Handler,
    callBack: (Result<RemoteLook>) -> Unit,
    result: Result<RemoteLook>
) {
    handler.post { callBack(result) }
}

internal fun openChestOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<Chest>) -> Unit
) {
    // Opening, gifting and buying all reply with a Chest, each through its own post helper.
    controller.openChest(id) { result -> postOpenChestResult(handler, callBack, result) }
}

private fun postOpenChestResult(
    handler: Handler,
    callBack: (Result<Chest>) -> Unit,
    result: Result<Chest>
) {
    handler.post { callBack(result) }
}

internal fun giftChildOnMain(
    controller: SessionController,
    handler: Handler,
    childId: String,
    kind: String,
    message: String,
    callBack: (Result<Chest>) -> Unit
) {
    // kind and message are forwarded unchanged, along with childId.
    controller.giftChild(childId, kind, message) { result -> postGiftChildResult(handler, callBack, result) }
}

private fun postGiftChildResult(
    handler: Handler,
    callBack: (Result<Chest>) -> Unit,
    result: Result<Chest>
) {
    handler.post { callBack(result) }
}

internal fun takeLibraryQuestOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<RemoteTask>) -> Unit
) {
    // Taking a library quest replies with a RemoteTask, the same type the task actions above use.
    controller.takeLibraryQuest(id) { result -> postTakeLibraryQuestResult(handler, callBack, result) }
}

private fun postTakeLibraryQuestResult(
    handler: Handler,
    callBack: (Result<RemoteTask>) -> Unit,
    result: Result<RemoteTask>
) {
    handler.post { callBack(result) }
}

internal fun loadStarterPackOnMain(
    controller: SessionController,
    handler: Handler,
    callBack: (Result<List<LibraryQuest>>) -> Unit
) {
    // Takes no arguments; the reply is the list of LibraryQuest offered by the controller.
    controller.loadStarterPack { result -> postLoadStarterPackResult(handler, callBack, result) }
}

private fun postLoadStarterPackResult(
    handler: Handler,
    callBack: (Result<List<LibraryQuest>>) -> Unit,
    result: Result<List<LibraryQuest>>
) {
    handler.post { callBack(result) }
}

internal fun enableStarterPackOnMain(
    controller: SessionController,
    handler: Handler,
    ids: List<String>,
    childId: String,
    callBack: (Result<List<RemoteTask>>) -> Unit
) {
    // ids is sent as given, with no filtering of duplicates or an empty list; the reply lists the
    // RemoteTask objects the controller returns.
    controller.enableStarterPack(ids, childId) { result -> postEnableStarterPackResult(handler, callBack, result) }
}

private fun postEnableStarterPackResult(
    handler: Handler,
    callBack: (Result<List<RemoteTask>>) -> Unit,
    result: Result<List<RemoteTask>>
) {
    handler.post { callBack(result) }
}

internal fun buyChestOnMain(
    controller: SessionController,
    handler: Handler,
    callBack: (Result<Chest>) -> Unit
) {
    // Buying a chest sends no arguments and replies with the Chest from the controller.
    controller.buyChest { result -> postBuyChestResult(handler, callBack, result) }
}

private fun postBuyChestResult(
    handler: Handler,
    callBack: (Result<Chest>) -> Unit,
    result: Result<Chest>
) {
    handler.post { callBack(result) }
}

internal fun purchaseCosmeticOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<RemoteCollection>) -> Unit
) {
    // Purchasing a cosmetic replies with a RemoteCollection rather than the item bought.
    controller.purchaseCosmetic(id) { result -> postPurchaseCosmeticResult(handler, callBack, result) }
}

private fun postPurchaseCosmeticResult(
    handler: Handler,
    callBack: (Result<RemoteCollection>) -> Unit,
    result: Result<RemoteCollection>
) {
    handler.post { callBack(result) }
}

internal fun setLibraryEnabledOnMain(
    controller: SessionController,
    handler: Handler,
    enabled: Boolean,
    callBack: (Result<Boolean>) -> Unit
) {
    // The Boolean in the reply comes from the controller's result; this wrapper does not echo
    // enabled back.
    controller.setLibraryEnabled(enabled) { result -> postSetLibraryEnabledResult(handler, callBack, result) }
}

private fun postSetLibraryEnabledResult(
    handler: Handler,
    callBack: (Result<Boolean>) -> Unit,
    result: Result<Boolean>
) {
    // As with every wrapper here, the callback never runs synchronously inside the call that
    // started the request; it always goes through the handler queue.
    handler.post { callBack(result) }
}
