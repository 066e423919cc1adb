/*
 * Renders the parent's email step of the auth flow inside AuthScaffold: an email field, a primary
 * button and a back action, all wired to AuthFlowViewModel. The keyboard's Done key and the button
 * share one submit lambda, which clears focus and hides the keyboard before calling the view
 * model. An error tagged with the "email" field is shown under the field; any other error goes to
 * the scaffold's banner.
 */
package ru.dratador.app.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun ParentEmailScreen(
    viewModel: AuthFlowViewModel,
    state: AuthFlowState.ParentEmail,
    loading: Boolean,
    error: AuthFlowState.Error? = null,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Retry is offered only while an error is present and the view model allows it.
    val canRetry = error != null && viewModel.canRetry
    // Keyed on canRetry, so the lambda is rebuilt when an error appears; a remembered stale lambda
    // would keep calling submitEmail.
    val onSubmit = remember(focusManager, keyboardController, canRetry, viewModel) {
        {
            focusManager.clearFocus()
            keyboardController?.hide()
            if (canRetry) viewModel.retry() else viewModel.submitEmail()
        }
    }
    // An error with field "email" goes under the field; one with any other field, or none, goes to
    // the banner.
    val stepError = error?.takeUnless { it.field == "email" }?.message
    val emailError = error?.takeIf { it.field == "email" }
    AuthScaffold(
        title = "Куда отправить ключ от портала?",
        eyebrow = "Для родителя",
        progress = 1,
        progressOf = PARENT_STEPS,
        error = stepError,
    ) {
        Text("Один email — без пароля и длинной анкеты.", color = Color.White.copy(alpha = 0.72f))
        OutlinedTextField(
            value = state.email,
            onValueChange = viewModel::updateEmail,
            label = { Text("Email") },
            supportingText = emailError?.let { { Text(it.message) } },
            isError = error?.field == "email",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSubmit() }),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Loading wins over retry, so a retry in flight shows the sending label.
        AuthPrimaryButton(if (loading) "Отправляем письмо…" else if (canRetry) "Повторить" else "Получить код", loading, onClick = onSubmit)
        AuthQuietAction("Назад") { viewModel.back() }
    }
}
