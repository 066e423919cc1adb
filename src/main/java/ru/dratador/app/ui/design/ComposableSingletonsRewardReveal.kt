package ru.dratador.app.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas used by RewardReveal.kt.
 */

@OptIn(InternalComposeApi::class)
object `ComposableSingletons$RewardRevealKt` {
  /**
   * Same label as the chest-reveal wear button, but a separate instance under its own key.
   */
  internal val wearButtonLambda: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1865556576,
      false,
      @Composable fun RowScope.() {
        Text("Надеть")
      }
      ) as @Composable RowScope.() -> Unit

  /**
   * The key must not collide with any other cached lambda's key.
   */
  internal val skipButtonLambda: @Composable RowScope.() -> Unit = composableLambdaInstance(
      125856435,
      false,
      @Composable fun RowScope.() {
        Text("Пропустить")
      }
      ) as @Composable RowScope.() -> Unit
}
