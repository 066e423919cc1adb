package ru.dratador.app.ui.child

import ru.dratador.app.AuthActions
import ru.dratador.app.MediaQueueActions
import ru.dratador.app.auth.Chest
import ru.dratador.app.auth.WorkspaceData

/**
 * Выполняет действие детского экрана. Серверные действия идут через [actions]: после успеха
 * рабочее пространство перечитывается и приходит в [onWorkspace], ошибка — текстом в [onError].
 * Открытый сундук приходит в [onChest] раньше перечитывания, чтобы показ не ждал. Действия,
 * которые меняют только показ (навигация, справки, гардероб, открытие задания, сумма вывода),
 * уходят в [onScreen]. Колбэки [actions] могут прийти не на главном потоке.
 */
fun handleChildAction(
    action: ChildAction,
    actions: AuthActions,
    media: MediaQueueActions,
    workspace: WorkspaceData,
    onWorkspace: (WorkspaceData) -> Unit,
    onError: (String) -> Unit = {},
    onChest: (Chest) -> Unit = {},
    onScreen: (ChildAction) -> Unit = {},
) {
    // One reload callback is built per call and shared by the server actions below. Display-only
    // actions never invoke it.
    val done = reloadAfter(actions, onWorkspace, onError)
    when (action) {
        is ChildAction.TakeTask -> actions.acceptTask(action.id, done)
        is ChildAction.DeclineTask -> actions.declineTask(action.id, "Не смогу выполнить", done)
        is ChildAction.SubmitTask -> submitQuest(action.id, "Готово", actions, media, onWorkspace, onError)
        is ChildAction.TakeLibraryQuest -> actions.takeLibraryQuest(action.id, done)
        is ChildAction.RepairStreak -> actions.repairStreak(action.date, done)
        is ChildAction.EquipCosmetic -> {
            // equipInto returns the current look unchanged for a locked or unknown item, which is
            // what the comparison below relies on.
            val look = equipInto(workspace.collection.look, workspace.collection.items, action.id)
            // Закрытая или неизвестная вещь облик не меняет — отправлять нечего.
            if (look != workspace.collection.look) actions.setLook(look, done)
        }
        is ChildAction.PurchaseCosmetic -> actions.purchaseCosmetic(action.id, done)
        ChildAction.BuyChest -> actions.buyChest(done)
        is ChildAction.OpenChest -> actions.openChest(action.id) { result ->
            result.onSuccess {
                // onChest fires before the reload so the reveal can start at once. A failed reload
                // here is dropped silently, leaving the old workspace.
                onChest(it)
                actions.loadWorkspace { ready -> ready.onSuccess(onWorkspace) }
            }.onFailure { onError("${it.message} Повторная попытка откроет тот же сундук.") }
        }
        is ChildAction.RedeemReward -> actions.redeemReward(action.id, done)
        // logout takes no callback, so neither onWorkspace nor onError is called for it.
        ChildAction.Logout -> actions.logout()
        is ChildAction.Navigate, is ChildAction.OpenInfo, ChildAction.CloseInfo, ChildAction.OpenWardrobe,
        ChildAction.RequestWithdrawal, is ChildAction.OpenQuest, is ChildAction.OpenLibraryQuest -> onScreen(action)
    }
}

/**
 * Сдаёт задание с комментарием. Если к нему в очереди медиа есть фото или видео, они уходят
 * вместе с ним (их id на сервере) и после успеха покидают очередь; пока хоть одно не загружено,
 * загрузка запускается снова, а сдача не отправляется.
 */
fun submitQuest(
    taskId: String,
    comment: String,
    actions: AuthActions,
    media: MediaQueueActions,
    onWorkspace: (WorkspaceData) -> Unit,
    onError: (String) -> Unit = {},
) {
    val done = reloadAfter(actions, onWorkspace, onError)
    media.queuedMedia(taskId) { queued ->
        when {
            queued.isEmpty() -> actions.submitTask(taskId, comment, done)
            // A single item that is not READY blocks the whole submission. schedule() restarts the
            // uploads, and nothing is sent to the server.
            queued.any { it.status != "READY" } -> {
                media.schedule()
                onError("Вложения ещё не загружены")
            }
            else -> actions.submitTaskWithMedia(taskId, comment, queued.map { it.remoteId }) { result ->
                result.onSuccess { queued.forEach { sent -> media.remove(sent) {} } }
                // done runs on both outcomes. Queue entries are removed only after success, so a
                // failed send keeps them for the next attempt.
                done(result)
            }
        }
    }
}

/** Надевает вещь из открытого сундука — без проверки открытости, список вещей мог устареть. */
fun equipChestPrize(
    chest: Chest,
    actions: AuthActions,
    workspace: WorkspaceData,
    onWorkspace: (WorkspaceData) -> Unit,
    onError: (String) -> Unit = {},
) {
    val collection = workspace.collection
    // Unlike EquipCosmetic, there is no unchanged-look check here: setLook is always sent.
    actions.setLook(equipWon(collection.look, collection.items, chest.cosmeticId), reloadAfter(actions, onWorkspace, onError))
}

/** Успех — перечитать рабочее пространство (неудачное перечитывание оставляет прежнее); ошибка — её текст. */
private fun reloadAfter(
    actions: AuthActions,
    onWorkspace: (WorkspaceData) -> Unit,
    onError: (String) -> Unit,
): (Result<Any?>) -> Unit = { result ->
    result.onSuccess { actions.loadWorkspace { ready -> ready.onSuccess(onWorkspace) } }
        .onFailure { onError(it.message.orEmpty()) }
}
