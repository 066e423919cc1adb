/*
 * Renders the child's invite-code step as either a QR scanner or a form with a code field, a
 * remaining-characters hint and a submit button. Typed and scanned codes both go through
 * viewModel.updateChildCode. Submitting calls submitChildCode, or retry when an error is present
 * and the view model allows a retry. Whether the scanner is showing is kept locally in this
 * composable, not in the view model.
 */
package ru.dratador.app.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

@Composable
fun ChildCodeScreen(
    viewModel: AuthFlowViewModel,
    state: AuthFlowState.ChildCode,
    loading: Boolean,
    error: AuthFlowState.Error? = null,
) {
    // Kept in remembered local state, so the view model never learns whether the scanner is open.
    var scanning by remember { mutableStateOf(false) }
    val canRetry = error != null && viewModel.canRetry
    if (scanning) {
        CameraPermissionQrScanner(
            onScanned = { value ->
                scanning = false
                viewModel.updateChildCode(value)
                viewModel.submitChildCode()
            },
            manualFallback = { scanning = false },
        )
        // Returning early means the scanner replaces the whole form rather than showing above it.
        return
    }
    AuthScaffold(
        title = "Открой своё приглашение",
        eyebrow = "Для ребёнка",
        progress = 1,
        progressOf = CHILD_STEPS,
        error = error?.message,
    ) {
        Text(
            "Отсканируй QR с карточки — так быстрее. Или введи восемь символов.",
            color = Color.White.copy(alpha = 0.72f),
        )
        AuthSecondaryButton("Сканировать QR", onClick = { scanning = true })
        OutlinedTextField(
            value = state.code,
            onValueChange = viewModel::updateChildCode,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Восемь символов") },
            singleLine = true,
        )
        // For example, "AB12" gives left = 4; the hint is hidden when the field is empty or has
        // eight or more characters.
        val left = 8 - state.code.length
        if (state.code.isNotEmpty() && left > 0) {
            Text(
                "Осталось символов: $left",
                modifier = Modifier.testTag("code-left"),
                color = Color.White.copy(alpha = 0.72f),
            )
        }
        AuthPrimaryButton(
            when {
                loading -> "Ищем приглашение…"
                canRetry -> "Повторить"
                else -> "Продолжить"
            },
            loading,
            state.code.length == 8,
        ) { if (canRetry) viewModel.retry() else viewModel.submitChildCode() }
        AuthQuietAction("Назад", viewModel::back)
    }
}
