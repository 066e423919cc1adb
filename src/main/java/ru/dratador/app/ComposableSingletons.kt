/*
 * Holds fixed composable lambdas for the retry and sign-out button labels and a session-check
 * indicator, so every caller reuses one instance of each.
 */
package ru.dratador.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletons {
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
    /**
     * Emits a spinner and dimmed white text with no layout of its own, so the caller's container
     * arranges them.
     */
    internal val sessionCheckContent: @Composable () -> Unit = {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        Text("Проверяем сохранённый вход", color = Color.White.copy(alpha = 0.72f))
    }
    internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
        Text("Выйти")
    }
}
