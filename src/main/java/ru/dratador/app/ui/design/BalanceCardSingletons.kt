package ru.dratador.app.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used by BalanceCard.kt.
 */

object BalanceCardSingletons {
  /**
   * Created once and shared, so the button content keeps one lambda instance across
   * recompositions.
   */
  internal val withdrawButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() {
        // Text colour comes from QuestTokens.onCard rather than the Material theme.
        Text("Запросить вывод", color = QuestTokens.onCard)
      }
}
