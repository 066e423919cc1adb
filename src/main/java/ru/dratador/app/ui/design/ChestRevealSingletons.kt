package ru.dratador.app.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used by ChestReveal.kt.
 */

object ChestRevealSingletons {
  /**
   * Empty slot content. Both empty lambdas render nothing, yet each is its own instance.
   */
  internal val animatedChestFallback: @Composable () -> Unit =
      @Composable fun() {}

  /**
   * Same empty body as animatedChestFallback, as a separate instance.
   */
  internal val landBurstFallback: @Composable () -> Unit =
      @Composable fun() {}

  /**
   * Shares its name and label with a lambda in the reward-reveal object; the two stay separate
   * instances.
   */
  internal val equipButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() {
        // This wording is duplicated in RewardRevealSingletons.equipButtonLabel, so a change to
        // one label needs the same change in the other.
        Text("Надеть")
      }

  /**
   * Label of the skip button.
   */
  internal val skipButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() {
        // This is duplicated in RewardRevealSingletons.skipButtonLabel; each copy must be edited
        // separately.
        Text("Пропустить")
      }

  /**
   * Static label, so a single cached instance is reused on every recomposition.
   */
  internal val closeButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() {
        Text("Отлично")
      }
}
