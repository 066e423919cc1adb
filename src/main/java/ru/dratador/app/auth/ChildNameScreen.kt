/*
 * Shows the step where a parent enters a child's name to create a personal invitation, drawn in
 * the shared auth scaffold as step 4 of PARENT_STEPS. Each edit goes straight to the view model.
 * One primary button either submits the name or retries after an error, and a quiet action skips
 * the step.
 */
package ru.dratador.app.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun ChildNameScreen(
    viewModel: AuthFlowViewModel,
    state: AuthFlowState.ChildName,
    loading: Boolean,
    error: AuthFlowState.Error? = null
) {
    // Retry is offered only when an error is shown and the view model allows it.
    val canRetry = error != null && viewModel.canRetry
    AuthScaffold(
        title = "Кого зовём в приключение?",
        eyebrow = "Семейная команда",
        progress = 4,
        progressOf = PARENT_STEPS,
        error = error?.message
    ) {
        Text(
            "Создадим личное приглашение — имя уже будет ждать ребёнка.",
            color = Color.White.copy(alpha = 0.72f)
        )
        OutlinedTextField(
            value = state.name,
            onValueChange = viewModel::updateChildName,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Имя ребёнка") },
            singleLine = true
        )
        // The button stays disabled for blank or whitespace-only names, even in retry mode.
        AuthPrimaryButton(
            label = when {
                // The loading label is checked first, so a retry in progress shows progress text.
                loading -> "Создаём приглашение…"
                canRetry -> "Повторить"
                else -> "Создать приглашение"
            },
            loading = loading,
            enabled = state.name.isNotBlank(),
            onClick = if (canRetry) viewModel::retry else viewModel::submitChildName
        )
        AuthQuietAction("Позже", { viewModel.skipChildSetup() })
    }
}
