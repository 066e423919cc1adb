/*
 * Two composable lambdas built once inside an object, so each keeps one instance across
 * recompositions: a decline button label and a decline confirmation title.
 */
package ru.dratador.app.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used by QuestCard.kt.
 */

object QuestCardSingletons {
  /**
   * Colour and text style are read from MaterialTheme at composition, so the cached label still
   * follows the current theme.
   */
  internal val declineButtonLabel: @Composable RowScope.() -> Unit =
      @Composable fun RowScope.() { Text("Отказаться", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }

  /**
   * Has no RowScope receiver, unlike the button label, so it fits a plain composable slot.
   */
  internal val declineConfirmTitle: @Composable () -> Unit =
      @Composable fun() { Text("Отказаться от задания?") }
}
