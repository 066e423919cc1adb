/*
 * Holds the Compose lambdas for the empty-state and header content of the child's chests, rewards,
 * redemptions and cosmetics lists. Each empty item wraps a text lambda in a full-width
 * GlassSurface with its own test tag, and the LazyItemScope receivers let these values be passed
 * as lazy list item content.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestTokens

/**
 * Because these are vals of an object, each lambda is created once and the same instance is handed
 * to every caller.
 */
internal object ComposableSingletons {
    val emptyChestsContent: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
            Text("Откуда берутся сундуки", style = MaterialTheme.typography.titleMedium)
            // Each source becomes its own bullet line, and the heading and bullets share the
            // space1 gap set by the Column.
            listOf(
                "За новый уровень",
                "Иногда за принятое задание",
                "За победу над боссом недели",
                "За достижение",
                "Подарком от родителя",
            ).forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        }
    }

    val emptyChestsItem: @Composable (LazyItemScope.() -> Unit) = {
        GlassSurface(modifier = Modifier.fillMaxWidth().testTag("chest-empty")) { emptyChestsContent() }
    }

    val emptyRewardsText: @Composable () -> Unit = {
        Text("Родитель пока не добавил наград", style = MaterialTheme.typography.bodyMedium)
    }

    val emptyRewardsItem: @Composable (LazyItemScope.() -> Unit) = {
        GlassSurface(modifier = Modifier.fillMaxWidth().testTag("rewards-empty")) { emptyRewardsText() }
    }

    /**
     * The RowScope receiver fits a button's content slot.
     */
    val openButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Открыть")
    }

    /**
     * Unlike the empty items, the header has no surface or test tag.
     */
    val redemptionsHeader: @Composable (LazyItemScope.() -> Unit) = {
        Text("Мои обмены", style = MaterialTheme.typography.titleLarge)
    }

    val emptyCosmeticsText: @Composable () -> Unit = {
        Text("Всё уже открыто", style = MaterialTheme.typography.bodyMedium)
    }

    val emptyCosmeticsItem: @Composable (LazyItemScope.() -> Unit) = {
        GlassSurface(modifier = Modifier.fillMaxWidth().testTag("cosmetics-empty")) { emptyCosmeticsText() }
    }
}
