/*
 * Holds fixed composable lambdas for the child home screen: a lazy-list item, a section header,
 * three button labels and the empty-state body. Each value is built once, when the object is first
 * used, and the same lambda instance is returned on every later access. The two item lambdas run
 * in LazyItemScope, so they can only be passed where a lazy list expects an item, and the button
 * labels run in RowScope, as button content does.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextAlign

import ru.dratador.app.ui.design.QuestTokens

internal object ChildHomeScreenSingletons {
    internal val nothingToDoItem: @Composable LazyItemScope.() -> Unit = { NothingToDo() }
    internal val libraryHeader: @Composable LazyItemScope.() -> Unit = { Text("Можно взять самому", style = MaterialTheme.typography.titleLarge) }
    internal val takeButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Взять") }
    /**
     * The 30-crystal price is literal text here; it is not read from progress or any other model
     * value.
     */
    internal val repairStreakButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Починить серию за 30 кристаллов") }
    /**
     * Empty-state body: a centred column whose title and explanation are spaced by
     * QuestTokens.space2. The explanation is centre-aligned and drawn in onSurface at 0.78 alpha,
     * which makes it read as secondary text.
     */
    internal val nothingToDoContent: @Composable () -> Unit = { Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2), horizontalAlignment = Alignment.CenterHorizontally) { Text("Заданий пока нет", style = MaterialTheme.typography.titleMedium); Text("Новый квест придёт от родителя. Как только он появится — ты увидишь его здесь.", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f)) } }
    internal val openChestButtonLabel: @Composable RowScope.() -> Unit = { Text("Открыть сундук") }
}
