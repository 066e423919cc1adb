/*
 * Keeps button labels as composable lambdas stored once in an object, so every caller receives the
 * same instance.
 */
package ru.dratador.app.ui.avatar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the wardrobe screen.
internal object WardrobeScreenSingletons {
    internal val closeLabel: @Composable (RowScope.() -> Unit) = { Text("Закрыть") }
    internal val equipLabel: @Composable (RowScope.() -> Unit) = { Text("Надеть") }
    internal val revertLabel: @Composable (RowScope.() -> Unit) = { Text("Вернуть") }
}
