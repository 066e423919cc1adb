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
object `ComposableSingletons$BalanceCardKt` {
  /**
   * Created once and shared, so the button content keeps one lambda instance across
   * recompositions. The key identifies this lambda to the runtime and must stay distinct from
   * other keys.
   */
  internal val requestWithdrawLambda: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -2052940387,
      false,
      @Composable fun RowScope.() {
        // Text colour comes from QuestTokens.onCard rather than the Material theme.
        Text("Запросить вывод", color = QuestTokens.onCard)
      }
      ) as @Composable RowScope.() -> Unit
}
