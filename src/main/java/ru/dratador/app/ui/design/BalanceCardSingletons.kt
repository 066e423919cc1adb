package ru.dratador.app.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas used by BalanceCard.kt.
 */

@OptIn(InternalComposeApi::class)
object BalanceCardSingletons {
  /**
   * Created once and shared, so the button content keeps one lambda instance across
   * recompositions. A plain composable lambda: wrapped by composableLambdaInstance, a lambda with a
   * RowScope receiver fails the arity check of the cast and of its own invocation.
   */
  internal val withdrawButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() {
        // Text colour comes from QuestTokens.onCard rather than the Material theme.
        Text("Запросить вывод", color = QuestTokens.onCard)
      }
}
