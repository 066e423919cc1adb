/*
 * Renders the parent-name step of the auth flow inside AuthScaffold. The field feeds
 * viewModel.updateParentName, and one primary button either submits the name or retries. Errors
 * are routed by their field tag: a "parent_name" error appears under the text field, and any other
 * error appears at scaffold level.
 */
package ru.dratador.app.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun ParentNameScreen(
    viewModel: AuthFlowViewModel,
    state: AuthFlowState.ParentName,
    loading: Boolean,
    error: AuthFlowState.Error? = null,
) {
    // Retry is only offered while an error is being shown
    val canRetry = error != null && viewModel.canRetry
    // A parent_name error is held back from the scaffold so that it appears only once, under the
    // field.
    val stepError = error?.message?.takeIf { error.field != "parent_name" }
    AuthScaffold(
        title = "Как к вам обращаться?",
        eyebrow = "Почти готово",
        progress = 3,
        progressOf = PARENT_STEPS,
        error = stepError,
    ) {
        // While the name is blank, the family preview falls back to the placeholder "имя".
        Text(
            text = "Создадим «Семья ${state.name.ifBlank { "имя" }}» — название можно изменить позже.",
            color = Color.White.copy(alpha = 0.72f),
        )
        // Only an error tagged parent_name turns this field red and shows its message below it.
        OutlinedTextField(
            value = state.name,
            onValueChange = viewModel::updateParentName,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ваше имя") },
            isError = error?.field == "parent_name",
            supportingText = error?.takeIf { it.field == "parent_name" }?.let { fieldErr -> { Text(fieldErr.message) } },
            singleLine = true,
        )
        // A blank or whitespace-only name disables the button, even in retry mode, because enabled
        // ignores canRetry.
        val canSubmit = state.name.isNotBlank()
        AuthPrimaryButton(
            label = when {
                // Loading takes precedence, so the retry label never shows while a request is in
                // flight.
                loading -> "Создаём семью…"
                // With an error showing and viewModel.canRetry true, the click calls retry instead
                // of submitParentName.
                canRetry -> "Повторить"
                else -> "Продолжить"
            },
            loading = loading,
            enabled = canSubmit,
            onClick = if (canRetry) viewModel::retry else viewModel::submitParentName,
        )
        AuthQuietAction(label = "Назад", onClick = { viewModel.back() })
    }
}
