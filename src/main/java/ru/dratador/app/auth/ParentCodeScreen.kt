/*
 * Shows the step where a parent types the six-digit code that was emailed to them, with the screen
 * built from the given state, loading flag and optional error. Each keystroke goes to
 * viewModel.updateCode, and the field is drawn from state.code. The main button either submits the
 * code or retries after an error. A produceState loop asks the view model for the resend countdown
 * once a second, so the resend action turns itself on at zero. The only local state is that
 * countdown. The other actions open a mail app or go back to change the email.
 */
package ru.dratador.app.auth

import android.content.Intent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun ParentCodeScreen(
    viewModel: AuthFlowViewModel,
    state: AuthFlowState.ParentCode,
    loading: Boolean,
    error: AuthFlowState.Error? = null
) {
    val errorText = error?.message
    // Retry is offered only when there is an error and the view model also allows it. Without an
    // error the button always submits.
    val canRetry = error != null && viewModel.canRetry
    // Read again every second, so the countdown label runs down and the resend comes due by itself.
    val seconds by produceState(viewModel.secondsUntilResend(), state) {
        // The loop restarts whenever state changes and stops when the screen leaves composition.
        // The initial value is read right away, so the first frame already shows the count.
        while (true) { value = viewModel.secondsUntilResend(); delay(1_000) }
    }
    val context = LocalContext.current
    AuthScaffold(
        title = "Письмо уже в пути",
        eyebrow = state.email,
        progress = 2,
        progressOf = PARENT_STEPS,
        error = errorText
    ) {
        Text(
            "Введите шесть цифр или нажмите кнопку в письме.",
            color = Color.White.copy(alpha = 0.72f)
        )
        BasicTextField(
            value = state.code,
            onValueChange = viewModel::updateCode,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .testTag("email-otp")
                .semantics { contentDescription = "Код из письма" },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            decorationBox = {
                // The digits are drawn as separate cells instead of the inner text field.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The cell whose index equals the code length gets the accent border and acts
                    // as a cursor. For example, with "123" the fourth cell is lit. With six digits
                    // no cell is lit, because the last index is 5.
                    repeat(6) { index ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .size(52.dp)
                                .border(
                                    1.5.dp,
                                    if (index == state.code.length) Color(0xFF37E6D1) else Color.White.copy(alpha = 0.28f),
                                    RoundedCornerShape(14.dp)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // Past the end of the code, getOrNull returns null and orEmpty turns
                            // it into a blank cell. Characters after the sixth are never drawn.
                            Text(
                                state.code.getOrNull(index)?.toString().orEmpty(),
                                color = Color.White,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        )
        // The button is enabled only at exactly six characters, for both submit and retry.
        AuthPrimaryButton(
            label = when {
                // The loading text wins over the retry label, so the button never reads
                // "Повторить" while a request is in flight.
                loading -> "Проверяем код…"
                canRetry -> "Повторить"
                else -> "Проверить код"
            },
            loading = loading,
            enabled = state.code.length == 6,
            onClick = if (canRetry) viewModel::retry else viewModel::submitCode
        )
        AuthQuietAction("Открыть почту") {
            // If no app handles CATEGORY_APP_EMAIL, startActivity throws. runCatching swallows
            // that, so the tap does nothing instead of crashing.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_APP_EMAIL)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        AuthQuietAction(
            label = if (seconds > 0) "Отправить снова через $seconds сек" else "Отправить код снова",
            onClick = { if (seconds == 0) viewModel.resendEmail() }
        )
        AuthQuietAction("Изменить email") { viewModel.changeEmail() }
    }
}
