/*
 * Draws the child's home screen as one scrolling list over a themed background, with a floating
 * navigation bar placed on top of it. The model's quests are split by state into three titled
 * sections, framed by a greeting, balance card, progress panel, optional boss and chest cards, an
 * empty-state card and the quest library. Every tap is turned into a ChildAction and handed to
 * onAction. The only local state is the chest odds toggle, and one backdrop object is shared
 * between the list, which records it, and the navigation bar.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.dratador.app.auth.Boss
import ru.dratador.app.ui.design.BackgroundSurface
import ru.dratador.app.ui.design.BalanceCard
import ru.dratador.app.ui.design.BossFaces
import ru.dratador.app.ui.design.BossPortrait
import ru.dratador.app.ui.design.FloatingNavigation
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.NavigationItem
import ru.dratador.app.ui.design.QuestCard
import ru.dratador.app.ui.design.QuestCardModel
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.QuestState
import ru.dratador.app.ui.design.QuestTokens
import ru.dratador.app.ui.design.Rarities
import ru.dratador.app.ui.design.appear
import ru.dratador.app.ui.design.artAsset
import ru.dratador.app.ui.design.recordBackdrop
import ru.dratador.app.ui.design.rememberBackdrop

/**
 * Bottom navigation entries for the child; FloatingNavigation is given "home" as the selected
 * route on this screen.
 */
val childNavigation = listOf(
    NavigationItem("home", "Главная", QuestIcons.home),
    NavigationItem("collection", "Коллекция", QuestIcons.set),
    NavigationItem("shop", "Магазин", QuestIcons.chest),
    NavigationItem("history", "История", QuestIcons.history),
)

@Composable
fun ChildHomeScreen(
    model: ChildHomeModel,
    onAction: (ChildAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Created once per composition and used twice: recordBackdrop on the list captures it, and
    // FloatingNavigation receives the same object.
    val backdrop = rememberBackdrop()
    // TAKEN, REWORK and QUEUED all go into "Нужно сделать"; a quest whose state is none of these
    // nor AVAILABLE nor SUBMITTED appears in no section. The filters run again on every
    // recomposition.
    val taken = model.quests.filter { it.state == QuestState.TAKEN || it.state == QuestState.REWORK || it.state == QuestState.QUEUED }
    val available = model.quests.filter { it.state == QuestState.AVAILABLE }
    val submitted = model.quests.filter { it.state == QuestState.SUBMITTED }
    // The empty state depends only on the three quest lists and the library, so it can show
    // alongside a boss card or a chest queue.
    val nothingToDo = taken.isEmpty() && available.isEmpty() && submitted.isEmpty() && model.library.isEmpty()

    BackgroundSurface(model.backgroundId, modifier) {
        // The bottom padding uses floatingClearance so the last item can scroll clear of the
        // navigation bar drawn over the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("child-home-list").recordBackdrop(backdrop),
            contentPadding = PaddingValues(
                start = QuestTokens.space4,
                top = QuestTokens.space5,
                end = QuestTokens.space4,
                bottom = QuestTokens.floatingClearance,
            ),
            verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
        ) {
            item {
                Column {
                    Text("Привет, ${model.name}!", style = MaterialTheme.typography.headlineSmall)
                    // The plate is drawn only for a non-blank title. If artAsset returns null, the
                    // title text appears without a plate; otherwise matchParentSize stretches the
                    // image to the text's size.
                    if (model.title.isNotBlank()) {
                        Box(contentAlignment = Alignment.Center) {
                            artAsset("title_plate")?.let { plate ->
                                Image(
                                    painter = painterResource(plate),
                                    contentDescription = null,
                                    modifier = Modifier.matchParentSize().testTag("title-plate"),
                                    contentScale = ContentScale.FillBounds,
                                )
                            }
                            Text(
                                model.title,
                                modifier = Modifier.padding(horizontal = QuestTokens.space3, vertical = QuestTokens.space1).testTag("home-title"),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                    }
                }
            }
            // Arguments are positional, so their order must match BalanceCard's parameters.
            // Tapping the card navigates to the "collection-cards" route.
            item {
                BalanceCard(
                    model.balance, model.cardSuffix, model.avatar,
                    { onAction(ChildAction.OpenWardrobe) },
                    { onAction(ChildAction.RequestWithdrawal) },
                    Modifier.appear(), model.cardId,
                    { onAction(ChildAction.Navigate("collection-cards")) },
                )
            }
            item {
                ProgressPanel(model, onAction)
            }
            // The boss card is added only while hp is above zero, and tapping it opens the boss
            // info sheet.
            if (model.boss.hp > 0) item { BossCard(model.boss, Modifier.appear().clickable(role = Role.Button) { onAction(ChildAction.OpenInfo(InfoSheetKind.BOSS)) }) }
            // The queue is added only when the list is non-empty, which ChestQueue needs because
            // it reads first() without a check. Info receives a rarity string, and open receives a
            // chest id.
            if (model.unopenedChests.isNotEmpty()) item { ChestQueue(model.unopenedChests, Modifier.appear(), { onAction(ChildAction.OpenInfo(InfoSheetKind.CHEST, it)) }, { onAction(ChildAction.OpenChest(it)) }) }
            questSection("Нужно сделать", taken, onAction)
            questSection("Можно взять", available, onAction)
            questSection("Ждут проверки", submitted, onAction)
            // Prebuilt composable lambdas from ChildHomeScreenSingletons are passed as item
            // content in place of inline lambdas.
            if (nothingToDo) item(content = ChildHomeScreenSingletons.nothingToDoItem)
            if (model.library.isNotEmpty()) {
                item(content = ChildHomeScreenSingletons.libraryHeader)
                // Library cards share the LazyColumn with the quest sections, and Compose requires
                // item keys to be unique across the whole list. Library cards use their own open
                // and take actions and have no decline action.
                items(model.library, key = { it.id }) { quest ->
                    QuestCard(libraryCard(quest), { onAction(ChildAction.OpenLibraryQuest(quest.id)) }, { onAction(ChildAction.TakeLibraryQuest(quest.id)) })
                }
            }
        }
        FloatingNavigation(
            childNavigation, "home", { onAction(ChildAction.Navigate(it)) },
            Modifier.align(Alignment.BottomCenter).padding(QuestTokens.space3).fillMaxWidth(),
            backdrop,
        )
    }
}

/**
 * Adds nothing for an empty list. Otherwise it adds a header item, then one card per quest keyed
 * by id, each wired to open, take and decline actions.
 */
private fun LazyListScope.questSection(title: String, items: List<QuestCardModel>, onAction: (ChildAction) -> Unit) {
    if (items.isEmpty()) return
    item { Text(title, style = MaterialTheme.typography.titleLarge) }
    items(items, key = { it.id }) { quest ->
        QuestCard(
            quest, { onAction(ChildAction.OpenQuest(quest.id)) },
            { onAction(ChildAction.TakeTask(quest.id)) },
            { onAction(ChildAction.DeclineTask(quest.id)) },
        )
    }
}

@Composable
private fun ProgressPanel(model: ChildHomeModel, onAction: (ChildAction) -> Unit) {
    GlassSurface(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
                LevelBadge(model.level, 24.dp)
                Text("Уровень ${model.level}")
            }
            // Remembered per model instance, so a new model yields a new lambda. When xpForNext is
            // zero or less it returns 0 instead of dividing. For example, 30 into a level of 120
            // gives 0.25. The ratio is not clamped.
            val progress: () -> Float = remember(model) {
                { if (model.xpForNext > 0) model.xpIntoLevel.toFloat() / model.xpForNext else 0f }
            }
            LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
            // The remaining XP is clamped at zero: 120 − 30 shows 90 XP, while 130 into a level of
            // 120 shows 0 rather than −10.
            Text("До уровня ${model.level + 1} — ${(model.xpForNext - model.xpIntoLevel).coerceAtLeast(0)} XP", style = MaterialTheme.typography.bodySmall)
            StreakRow(model.streak, modifier = Modifier.clickable(role = Role.Button) { onAction(ChildAction.OpenInfo(InfoSheetKind.STREAK)) })
            // The repair button takes priority over the freeze line. With no repairable date and a
            // streak of zero, neither appears.
            when {
                model.repairableDate.isNotEmpty() -> Button(
                    onClick = { onAction(ChildAction.RepairStreak(model.repairableDate)) },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("home-repair-streak"),
                    content = ChildHomeScreenSingletons.repairStreakButtonLabel,
                )
                // The freeze line shows freezesLeft against a fixed total of 2 written into the
                // text.
                model.streak > 0 -> Text(
                    "Заморозка: ${model.freezesLeft} из 2 в этом месяце",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
internal fun NothingToDo() {
    // The empty-state card is tagged "home-empty"; its content comes from
    // ChildHomeScreenSingletons.
    GlassSurface(Modifier.fillMaxWidth().testTag("home-empty"), content = ChildHomeScreenSingletons.nothingToDoContent)
}

@Composable
private fun BossCard(boss: Boss, modifier: Modifier = Modifier) {
    // The portrait and displayed name come from BossFaces, chosen by the boss's weekStart.
    val face = BossFaces.forWeek(boss.weekStart)
    GlassSurface(modifier.fillMaxWidth().testTag("boss-card")) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    BossPortrait(face, Modifier.size(44.dp))
                    Text(
                        face.displayName,
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // A defeated boss shows "Побеждён" in place of the damage and hp counter.
                Text(if (boss.defeated) "Побеждён" else "${boss.damage} / ${boss.hp} XP")
            }
            Text("Босс недели", style = MaterialTheme.typography.bodySmall)
            // Remembered per boss instance. The ratio is clamped to 0..1, so 150 damage against
            // 100 hp fills the bar. The hp check returns 0 for zero or negative hp, although the
            // caller only shows this card when hp is positive.
            val progress: () -> Float = remember(boss) {
                {
                    if (boss.hp > 0) {
                        (boss.damage.toFloat() / boss.hp).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                }
            }
            LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun ChestQueue(
    chests: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    onInfo: (String) -> Unit = {},
    onOpen: (String) -> Unit,
) {
    // Each pair is (id, rarity). The rarity of the first chest sets the icon frame colour and
    // label. The list must be non-empty, or first() throws.
    val first = Rarities.of(chests.first().second)
    // Local to this card and kept across recompositions by remember. Only the odds toggle button
    // changes it.
    var showOdds by remember { mutableStateOf(false) }
    GlassSurface(modifier.fillMaxWidth().testTag("chest-queue")) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
            // Tapping the header row passes the first chest's rarity string to onInfo.
            Row(modifier = Modifier.clickable(role = Role.Button) { onInfo(chests.first().second) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(
                    painterResource(QuestIcons.chest),
                    null,
                    Modifier.size(22.dp).border(2.dp, first.frame, RoundedCornerShape(6.dp)).padding(2.dp),
                    tint = first.frame,
                )
                Text(
                    "Сундуки: ${chests.size}",
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(first.displayName, modifier = Modifier.padding(start = 8.dp), color = first.frame, style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The headline is always built from "COMMON", not from the first chest's rarity.
                Text(Rarities.headline("COMMON"), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { showOdds = !showOdds }, modifier = Modifier.testTag("chest-odds-toggle")) {
                    Text(if (showOdds) "Скрыть" else "Все шансы", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Only the first character of the odds line is uppercased; the rest of the line is
            // shown as Rarities returns it.
            if (showOdds) Text(Rarities.oddsLine().replaceFirstChar { it.uppercase() }, modifier = Modifier.testTag("chest-odds"), style = MaterialTheme.typography.bodySmall)
            // Opens only the front chest of the queue, passing its id. The remaining chests stay
            // queued until they reach the front.
            Button(onClick = { onOpen(chests.first().first) }, content = ChildHomeScreenSingletons.openChestButtonLabel)
        }
    }
}
