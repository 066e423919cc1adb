package ru.dratador.app.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas used by ChestReveal.kt.
 */

@OptIn(InternalComposeApi::class)
object ChestRevealSingletons {
  /**
   * Empty slot content. Both empty lambdas render nothing, yet each keeps its own key.
   */
  internal val animatedChestFallback: @Composable () -> Unit = composableLambdaInstance(
      -1563948046,
      false,
      @Composable fun() {}
      ) as @Composable () -> Unit

  /**
   * Same empty body as animatedChestFallback, registered under a different key.
   */
  internal val landBurstFallback: @Composable () -> Unit = composableLambdaInstance(
      1005351380,
      false,
      @Composable fun() {}
      ) as @Composable () -> Unit

  /**
   * Shares its name and label with a lambda in the reward-reveal object; the two stay separate
   * instances. The RowScope lambdas are plain composable lambdas (see the balance-card object).
   */
  internal val equipButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() {
        Text("Надеть")
      }

  /**
   * Label of the skip button.
   */
  internal val skipButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() {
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
