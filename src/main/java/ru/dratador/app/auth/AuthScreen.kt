/*
 * Renders the auth flow by collecting the model's state flow and choosing one screen per state.
 * Busy and Error wrap a previous state, so the screen of that previous step stays shown. Each step
 * screen also receives the busy flag and any error, which lets it block input or show the message.
 */
package ru.dratador.app.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
fun AuthScreen(model: AuthFlowViewModel) {
    val state by model.states.collectAsState()
    val busy = state is AuthFlowState.Busy
    // For example, Busy wrapping ParentEmail draws ParentEmailScreen with busy true and a null
    // error.
    val shown = when (val current = state) {
        is AuthFlowState.Busy -> current.previous
        is AuthFlowState.Error -> current.previous
        else -> current
    }
    val error = state as? AuthFlowState.Error

    when (shown) {
        AuthFlowState.Welcome -> WelcomeScene(model)
        AuthFlowState.RoleChoice -> AuthScaffold("Куда отправимся?", "КвестКарта") {
            AuthPrimaryButton("Я родитель", onClick = model::chooseParent)
            AuthQuietAction("У меня есть приглашение", model::chooseChild)
            AuthQuietAction("Назад", model::back)
        }
        is AuthFlowState.ParentEmail -> ParentEmailScreen(model, shown, busy, error)
        is AuthFlowState.ParentCode -> ParentCodeScreen(model, shown, busy, error)
        is AuthFlowState.ParentName -> ParentNameScreen(model, shown, busy, error)
        is AuthFlowState.ChildName -> ChildNameScreen(model, shown, busy, error)
        is AuthFlowState.InviteReady -> InviteReadyScreen(model, shown)
        is AuthFlowState.ChildCode -> ChildCodeScreen(model, shown, busy, error)
        is AuthFlowState.ChildCharacter -> ChildCharacterScreen(model, shown, busy, error)
        AuthFlowState.Complete -> AuthScaffold("Портал открыт", "Добро пожаловать") {}
        is AuthFlowState.Busy, is AuthFlowState.Error -> Unit
    }
}
