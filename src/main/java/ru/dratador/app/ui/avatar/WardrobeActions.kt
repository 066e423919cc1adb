package ru.dratador.app.ui.avatar

import ru.dratador.app.AuthActions
import ru.dratador.app.auth.RemoteCollection
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.ui.design.AvatarLayer
import ru.dratador.app.ui.design.ProofCatalog
import ru.dratador.app.ui.design.wearing
import ru.dratador.app.ui.design.without

/** Гардероб по коллекции с сервера: надетый облик, он же примерка, открытые вещи и их подписи. */
fun wardrobeState(collection: RemoteCollection, category: AvatarLayer = AvatarLayer.CLOTHES): WardrobeState {
    // Equipped and preview start equal, so Discard right after opening changes nothing.
    val look = collection.look.toAvatarLook()
    return WardrobeState(
        equipped = look,
        preview = look,
        category = category,
        unlocked = collection.getUnlockedIds(),
        labels = collection.getLabels(),
    )
}

/**
 * Выполняет действие гардероба: примерка меняет только [state] (через [onState]); закрытую вещь
 * примерить нельзя. «Надеть» отправляет примерку, вписанную в облик [collection], через
 * [AuthActions.setLook]; после успеха примерка становится надетым обликом и рабочее пространство
 * перечитывается в [onWorkspace]. Колбэки [actions] могут прийти не на главном потоке.
 */
fun handleWardrobeAction(
    action: WardrobeAction,
    state: WardrobeState,
    actions: AuthActions,
    collection: RemoteCollection,
    onState: (WardrobeState) -> Unit,
    onWorkspace: (WorkspaceData) -> Unit = {},
    onError: (String) -> Unit = {},
    onClose: () -> Unit = {},
) {
    when (action) {
        is WardrobeAction.SelectCategory -> onState(state.copy(category = action.layer))
        is WardrobeAction.TryOn -> {
            val item = ProofCatalog.items.firstOrNull { it.id == action.id }
            // Unknown ids and locked items are ignored without calling onState.
            if (item != null && item.id in state.unlocked) onState(state.copy(preview = state.preview.wearing(item)))
        }
        is WardrobeAction.TakeOff -> onState(state.copy(preview = state.preview.without(action.layer)))
        WardrobeAction.Discard -> onState(state.copy(preview = state.equipped))
        // Only the avatar comes from the preview; the rest of the look comes from collection.
        WardrobeAction.Equip -> actions.setLook(collection.look.withAvatar(state.preview)) { result ->
            result.onSuccess {
                // Copies the state captured when Equip was sent; this may run off the main thread.
                onState(state.copy(equipped = state.preview))
                // A failed reload is not passed to onError; only setLook failures are.
                actions.loadWorkspace { ready -> ready.onSuccess(onWorkspace) }
            }.onFailure { onError(it.message.orEmpty()) }
        }
        WardrobeAction.Close -> onClose()
    }
}
