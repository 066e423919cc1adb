package ru.dratador.app

import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import ru.dratador.app.auth.FamilySettings
import ru.dratador.app.auth.RemoteLook
import ru.dratador.app.auth.SessionController
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.TaskDraftRequest

// Wrappers that run session controller calls and hand their results back on the main handler.

private fun readSessionState(state: MutableState<SessionState>): SessionState = state.value

// Subscribes to session changes, restores the saved session and detaches when the effect leaves.
private fun DisposableEffectScope.observeSession(
    controller: SessionController,
    handler: Handler,
    state: MutableState<SessionState>
): DisposableEffectResult {
    // Registered before restore() so that a state produced while restoring reaches this listener.
    // Each value is then reapplied on the handler's thread instead of the thread the controller
    // reports on.
    controller.observe { value -> postSessionState(handler, state, value) }
    controller.restore()
    // Disposal only detaches the listener. States already posted to the handler stay queued and
    // are still written to state afterwards.
    return onDispose { controller.unsubscribe() }
}

private fun postSessionState(
    handler: Handler,
    state: MutableState<SessionState>,
    value: SessionState
) {
    // Compose state is written only from the handler's thread. If the handler's looper is
    // quitting, post returns false and this value is dropped without being applied.
    handler.post { applySessionState(value, state) }
}

private fun applySessionState(
    value: SessionState,
    state: MutableState<SessionState>
) {
    // Every session value in this file passes through this one call, so changes to how a state is
    // stored belong there, not in the posting code.
    drataDorAppLambda3(state, value)
}

private fun createInviteOnMain(
    controller: SessionController,
    handler: Handler,
    childName: String,
    callBack: (String?) -> Unit
) {
    controller.createInvite(childName) { result -> postInviteResult(handler, callBack, result) }
}

private fun postInviteResult(
    handler: Handler,
    callBack: (String?) -> Unit,
    result: Result<String>
) {
    // The invite callback takes a plain String? rather than a Result, so the cause of a failure is
    // not passed on to the caller.
    handler.post { deliverInvite(callBack, result) }
}

// A failed invite is reported as null.
private fun deliverInvite(
    callBack: (String?) -> Unit,
    result: Result<String>
) {
    callBack(result.getOrNull())
}

private fun loadWorkspaceOnMain(
    controller: SessionController,
    handler: Handler,
    callBack: (Result<AppWorkspace>) -> Unit
) {
    // The same pattern holds for every wrapper below. The controller's result, success or failure,
    // reaches callBack unchanged, and only the thread it arrives on differs.
    controller.loadWorkspace { result -> postWorkspaceResult(handler, callBack, result) }
}

private fun postWorkspaceResult(
    handler: Handler,
    callBack: (Result<AppWorkspace>) -> Unit,
    result: Result<AppWorkspace>
) {
    // callBack is never invoked synchronously from loadWorkspaceOnMain. It runs on a later pass of
    // the handler's queue, even when the controller completes at once.
    handler.post { callBack(result) }
}

private fun createTaskOnMain(
    controller: SessionController,
    handler: Handler,
    draft: TaskDraftRequest,
    callBack: (Result<String>) -> Unit
) {
    controller.createTask(draft) { result -> postCreateTaskResult(handler, callBack, result) }
}

private fun postCreateTaskResult(
    handler: Handler,
    callBack: (Result<String>) -> Unit,
    result: Result<String>
) {
    handler.post { callBack(result) }
}

private fun acceptTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.acceptTask(id) { result -> postAcceptTaskResult(handler, callBack, result) }
}

private fun postAcceptTaskResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun submitTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.submitTask(id, comment) { result -> postSubmitTaskResult(handler, callBack, result) }
}

private fun postSubmitTaskResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun approveTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.approveTask(id) { result -> postApproveTaskResult(handler, callBack, result) }
}

private fun postApproveTaskResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun reviseTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.reviseTask(id, comment) { result -> postReviseTaskResult(handler, callBack, result) }
}

private fun postReviseTaskResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun declineTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.declineTask(id, comment) { result -> postDeclineTaskResult(handler, callBack, result) }
}

private fun postDeclineTaskResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun cancelTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.cancelTask(id, comment) { result -> postCancelTaskResult(handler, callBack, result) }
}

private fun postCancelTaskResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun extendTaskOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    deadline: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.extendTask(id, deadline) { result -> postExtendTaskResult(handler, callBack, result) }
}

private fun postExtendTaskResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun requestWithdrawalOnMain(
    controller: SessionController,
    handler: Handler,
    amount: Long,
    callBack: (Result<Unit>) -> Unit
) {
    // amount is forwarded as given. No check for zero or negative values is made in this wrapper.
    controller.requestWithdrawal(amount) { result -> postRequestWithdrawalResult(handler, callBack, result) }
}

private fun postRequestWithdrawalResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun completeWithdrawalOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.completeWithdrawal(id) { result -> postCompleteWithdrawalResult(handler, callBack, result) }
}

private fun postCompleteWithdrawalResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun rejectWithdrawalOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.rejectWithdrawal(id, comment) { result -> postRejectWithdrawalResult(handler, callBack, result) }
}

private fun postRejectWithdrawalResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun loadFamilySettingsOnMain(
    controller: SessionController,
    handler: Handler,
    callBack: (Result<FamilySettings>) -> Unit
) {
    controller.loadFamilySettings { result -> postLoadFamilySettingsResult(handler, callBack, result) }
}

private fun postLoadFamilySettingsResult(
    handler: Handler,
    callBack: (Result<FamilySettings>) -> Unit,
    result: Result<FamilySettings>
) {
    handler.post { callBack(result) }
}

private fun updateFamilySettingsOnMain(
    controller: SessionController,
    handler: Handler,
    settings: FamilySettings,
    callBack: (Result<Unit>) -> Unit
) {
    controller.updateFamilySettings(settings) { result -> postUpdateFamilySettingsResult(handler, callBack, result) }
}

private fun postUpdateFamilySettingsResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun deleteChildOnMain(
    controller: SessionController,
    handler: Handler,
    childId: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.deleteChild(childId) { result -> postDeleteChildResult(handler, callBack, result) }
}

private fun postDeleteChildResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun deleteFamilyOnMain(
    controller: SessionController,
    handler: Handler,
    confirmation: String,
    callBack: (Result<Unit>) -> Unit
) {
    // confirmation is forwarded untouched, and any comparison against it happens inside the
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

private fun submitTaskWithMediaOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    comment: String,
    media: List<Uri>,
    callBack: (Result<Unit>) -> Unit
) {
    // The media list goes to the controller as is. An empty list is still sent through
    // submitTaskWithMedia rather than switched to submitTask here.
    controller.submitTaskWithMedia(id, comment, media) { result -> postSubmitTaskWithMediaResult(handler, callBack, result) }
}

private fun postSubmitTaskWithMediaResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun taskMediaOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<List<TaskMediaFile>>) -> Unit
) {
    controller.taskMedia(id) { result -> postTaskMediaResult(handler, callBack, result) }
}

private fun postTaskMediaResult(
    handler: Handler,
    callBack: (Result<List<TaskMediaFile>>) -> Unit,
    result: Result<List<TaskMediaFile>>
) {
    handler.post { callBack(result) }
}

private fun repairStreakOnMain(
    controller: SessionController,
    handler: Handler,
    date: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.repairStreak(date) { result -> postRepairStreakResult(handler, callBack, result) }
}

private fun postRepairStreakResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun setLookOnMain(
    controller: SessionController,
    handler: Handler,
    look: RemoteLook,
    callBack: (Result<Unit>) -> Unit
) {
    controller.setLook(look) { result -> postSetLookResult(handler, callBack, result) }
}

private fun postSetLookResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun openChestOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.openChest(id) { result -> postOpenChestResult(handler, callBack, result) }
}

private fun postOpenChestResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun giftChildOnMain(
    controller: SessionController,
    handler: Handler,
    childId: String,
    kind: String,
    message: String,
    callBack: (Result<Unit>) -> Unit
) {
    // kind and message are passed as plain strings with no checks in this wrapper.
    controller.giftChild(childId, kind, message) { result -> postGiftChildResult(handler, callBack, result) }
}

private fun postGiftChildResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun takeLibraryQuestOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.takeLibraryQuest(id) { result -> postTakeLibraryQuestResult(handler, callBack, result) }
}

private fun postTakeLibraryQuestResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun loadStarterPackOnMain(
    controller: SessionController,
    handler: Handler,
    callBack: (Result<List<StarterQuest>>) -> Unit
) {
    controller.loadStarterPack { result -> postLoadStarterPackResult(handler, callBack, result) }
}

private fun postLoadStarterPackResult(
    handler: Handler,
    callBack: (Result<List<StarterQuest>>) -> Unit,
    result: Result<List<StarterQuest>>
) {
    handler.post { callBack(result) }
}

private fun enableStarterPackOnMain(
    controller: SessionController,
    handler: Handler,
    ids: List<String>,
    childId: String,
    callBack: (Result<Unit>) -> Unit
) {
    // ids and childId travel in a single call, and an empty ids list is forwarded rather than
    // skipped.
    controller.enableStarterPack(ids, childId) { result -> postEnableStarterPackResult(handler, callBack, result) }
}

private fun postEnableStarterPackResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun buyChestOnMain(
    controller: SessionController,
    handler: Handler,
    callBack: (Result<Unit>) -> Unit
) {
    controller.buyChest { result -> postBuyChestResult(handler, callBack, result) }
}

private fun postBuyChestResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun purchaseCosmeticOnMain(
    controller: SessionController,
    handler: Handler,
    id: String,
    callBack: (Result<Unit>) -> Unit
) {
    controller.purchaseCosmetic(id) { result -> postPurchaseCosmeticResult(handler, callBack, result) }
}

private fun postPurchaseCosmeticResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}

private fun setLibraryEnabledOnMain(
    controller: SessionController,
    handler: Handler,
    enabled: Boolean,
    callBack: (Result<Unit>) -> Unit
) {
    controller.setLibraryEnabled(enabled) { result -> postSetLibraryEnabledResult(handler, callBack, result) }
}

private fun postSetLibraryEnabledResult(
    handler: Handler,
    callBack: (Result<Unit>) -> Unit,
    result: Result<Unit>
) {
    handler.post { callBack(result) }
}
