/*
 * Shows the child's collection as a title, a tab row and one lazy list whose rows depend on the
 * selected tab, with the floating navigation laid over the bottom of the screen. The selected tab
 * is local state only. Items and cards both come from model.items, split by kind. Sets are counted
 * against the unlocked entries of that same list, and achievements are filtered and then
 * summarised by achievementLine. Equipping an item and navigating both leave the screen as
 * ChildAction values through onAction, so the model itself is never changed here. The list records
 * into the same backdrop state that is passed to the navigation.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.dratador.app.auth.Achievement
import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.ui.design.FloatingNavigation
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.QuestTokens
import ru.dratador.app.ui.design.cosmeticName
import ru.dratador.app.ui.design.recordBackdrop
import ru.dratador.app.ui.design.rememberBackdrop

/** Коллекция: вкладки внутри одного экрана; порядок записей — порядок вкладок. */
enum class CollectionTab(val label: String) {
    /**
     * label is only the visible tab text. The constant's name is what initialTab is compared
     * against, so renaming a constant changes which initialTab values open it.
     */
    ITEMS("Вещи"), CARDS("Карты"), SETS("Наборы"), ACHIEVEMENTS("Достижения"),
}

/**
 * Коллекция: вещи и карты (открытую можно надеть — [ChildAction.EquipCosmetic]), наборы и
 * достижения. [initialTab] — имя [CollectionTab]; неизвестное открывает вещи.
 */
@Composable
fun CollectionScreen(
    model: CollectionModel,
    onAction: (ChildAction) -> Unit,
    modifier: Modifier = Modifier,
    initialTab: String = "",
) {
    val backdrop = rememberBackdrop()
    // Keyed by initialTab: passing a new value resets the selection, while recompositions with the
    // same value keep the tab the user picked. Matching is exact, so "CARDS" opens cards but
    // "cards" finds nothing and falls back to ITEMS.
    var tab by remember(initialTab) {
        mutableStateOf(CollectionTab.entries.find { it.name == initialTab } ?: CollectionTab.ITEMS)
    }
    // A Box lets the navigation be aligned to the bottom on top of the column instead of taking
    // room in it.
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Text(
                "Коллекция",
                Modifier.padding(start = QuestTokens.space4, top = QuestTokens.space4, bottom = QuestTokens.space1),
                style = MaterialTheme.typography.headlineSmall,
            )
            // The selected index is the enum ordinal, so the tab row highlights correctly only
            // because the tabs are emitted from the same entries in the same order.
            TabRow(selectedTabIndex = tab.ordinal) {
                CollectionTab.entries.forEach { item ->
                    Tab(
                        selected = tab == item,
                        onClick = { tab = item },
                        text = { Text(item.label) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                }
            }
            // The bottom content padding uses floatingClearance, the space kept free under the
            // last row for the overlaid navigation.
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("collection-list").recordBackdrop(backdrop),
                contentPadding = PaddingValues(
                    start = QuestTokens.space4,
                    top = QuestTokens.space3,
                    end = QuestTokens.space4,
                    bottom = QuestTokens.floatingClearance,
                ),
                verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            ) {
                // Only the current tab's rows exist in the list. Switching tabs replaces the whole
                // content, and each branch keys its rows by id, so ids must be unique within a tab
                // because LazyColumn rejects duplicate keys.
                when (tab) {
                    // Every kind other than exactly "CARD", including a blank kind, lands here.
                    // Both tabs get the same equipped set.
                    CollectionTab.ITEMS -> cosmetics(model.items.filter { it.kind != "CARD" }, model.equipped, onAction)
                    CollectionTab.CARDS -> cosmetics(model.items.filter { it.kind == "CARD" }, model.equipped, onAction)
                    // owned counts the set's item ids that match an unlocked entry in model.items.
                    // An id absent from model.items counts as not owned. For items [a, b, c] with
                    // a and c unlocked, the line reads "2 из 3". A completed set shows "Собран"
                    // whatever owned is.
                    CollectionTab.SETS -> items(model.sets, key = { it.id }) { set ->
                        val owned = set.items.count { id -> model.items.any { it.id == id && it.unlocked } }
                        CollectionRow(
                            "set:${set.id}", QuestIcons.set, set.title,
                            if (set.completed) "Собран" else "$owned из ${set.items.size}",
                        )
                    }
                    CollectionTab.ACHIEVEMENTS -> items(
                        // Скрытое достижение видно, только когда оно получено.
                        model.achievements.filter { !it.hidden || it.unlockedAt.isNotBlank() },
                        key = { it.id },
                    ) { achievement ->
                        CollectionRow("achievement:${achievement.id}", QuestIcons.medal, achievement.title, achievementLine(achievement))
                    }
                }
            }
        }
        // The item with id "collection" is highlighted. Any tapped id is wrapped in
        // ChildAction.Navigate and handed to onAction, including a tap on "collection" itself.
        FloatingNavigation(
            childNavigation, "collection", { onAction(ChildAction.Navigate(it)) },
            Modifier.align(Alignment.BottomCenter).padding(QuestTokens.space3).fillMaxWidth(),
            backdrop,
        )
    }
}

/**
 * Order of checks matters: an unlocked achievement always reads "Получено", even when it has a
 * target. Otherwise, progress 3 with target 5 gives "description · 3 из 5", and a target of 0 or
 * below leaves only the description.
 */
private fun achievementLine(achievement: Achievement): String = when {
    achievement.unlockedAt.isNotBlank() -> "Получено"
    achievement.target > 0 -> "${achievement.description} · ${achievement.progress} из ${achievement.target}"
    else -> achievement.description
}

/** Вещи списком: надетая отмечена, открытая надевается тапом, закрытая показывает, как её открыть. */
private fun LazyListScope.cosmetics(items: List<Cosmetic>, equipped: Set<String>, onAction: (ChildAction) -> Unit) {
    // Items and cards share this builder. Each row's test tag and key both come from item.id.
    items(items, key = { it.id }) { item ->
        val worn = item.id in equipped
        // The row reacts only when the item is unlocked and not already worn. A tap sends
        // EquipCosmetic with the item id, and the screen waits for a new equipped set to show the
        // change.
        GlassSurface(
            Modifier
                .fillMaxWidth()
                .testTag("collection-item:${item.id}")
                .clickable(enabled = item.unlocked && !worn, role = Role.Button) { onAction(ChildAction.EquipCosmetic(item.id)) },
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(QuestTokens.space3), verticalAlignment = Alignment.CenterVertically) {
                CosmeticArt(item, Modifier.size(56.dp))
                Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                    Text(cosmeticName(item), style = MaterialTheme.typography.titleSmall)
                    // Worn is checked first, so an id present in equipped reads "Надето" even if
                    // the item is locked. A locked item with a blank unlockLabel falls back to
                    // "Откроется позже".
                    Text(
                        when {
                            worn -> "Надето"
                            item.unlocked -> "Надеть"
                            else -> item.unlockLabel.ifBlank { "Откроется позже" }
                        },
                        color = if (worn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun CollectionRow(tag: String, icon: Int, title: String, line: String) {
    // icon is a drawable resource id for painterResource. Because the icon has no content
    // description, the title and line are what accessibility services read.
    GlassSurface(Modifier.fillMaxWidth().testTag(tag)) {
        Row(horizontalArrangement = Arrangement.spacedBy(QuestTokens.space3), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
