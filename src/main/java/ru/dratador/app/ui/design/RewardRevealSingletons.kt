package ru.dratador.app.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used by RewardReveal.kt.
 */

object RewardRevealSingletons {
  /**
   * Same label as the chest-reveal wear button, but a separate instance. Plain composable lambdas,
   * as in the balance-card object.
   */
  internal val equipButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() {
        // This must match ChestRevealSingletons.equipButtonLabel by hand, because the two
        // instances are not shared.
        Text("Надеть")
      }

  /**
   * Label of the skip button.
   */
  internal val skipButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() {
        // This is duplicated in ChestRevealSingletons, so wording changes need both copies.
        Text("Пропустить")
      }
}
