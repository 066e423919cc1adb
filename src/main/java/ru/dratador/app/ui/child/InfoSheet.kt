/*
 * Renders a bottom-anchored modal info sheet from an InfoSheetModel: a dimming scrim, a
 * height-capped floating surface with a scrollable column, and a hero image that overlaps the
 * surface's top edge. InfoSheet lays out the fixed order of sections and hands each part of the
 * model to a private composable. Slot variants, facts and chips each have their own renderer. User
 * input leaves the sheet only through two callbacks: onAction carries ChildAction values from the
 * streak repair button and the chips, and onClose fires from the system back gesture or the close
 * button. Tapping the scrim does not close the sheet.
 */
package ru.dratador.app.ui.child

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.ui.avatar.AvatarStack
import ru.dratador.app.ui.design.FloatingSurface
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.QuestTokens
import ru.dratador.app.ui.design.Rarities
import ru.dratador.app.ui.design.TokenArt
import ru.dratador.app.ui.design.artAsset

@Composable
fun InfoSheet(
    model: InfoSheetModel,
    onAction: (ChildAction) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    backdrop: HazeState? = null,
) {
    // The system back gesture goes through the same onClose callback as the close button, so both
    // dismiss paths behave the same way.
    BackHandler(onBack = onClose)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            // Swallow taps on the scrim so they don't reach the content underneath.
            .pointerInput(Unit) { detectTapGestures { } }
            .testTag("info-sheet"),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Inner box that stacks the surface and the hero. The hero is declared second, so it draws
        // on top of the surface.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The top padding of 56.dp pushes the surface down by half of the 112.dp hero. The
            // hero, aligned TopCenter, therefore sits 56.dp above the surface and 56.dp inside it.
            // The matching 56.dp top content padding keeps the title below the hero's lower half.
            FloatingSurface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 56.dp)
                    .heightIn(max = 620.dp),
                contentPadding = PaddingValues(
                    start = QuestTokens.space4,
                    top = 56.dp,
                    end = QuestTokens.space4,
                    bottom = QuestTokens.space4,
                ),
                backdrop = backdrop,
            ) {
                // The surface is capped at 620.dp, so content taller than that scrolls inside this
                // column instead of growing the sheet.
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
                ) {
                    InfoSheetTitle(model.title, model.subtitle)
                    InfoSheetSlot(model.slot, onAction)
                    // The fact grid is skipped for an empty list so it adds no extra spacedBy gap.
                    // Notes are not filtered, so each entry, even a blank one, becomes its own
                    // Text.
                    if (model.facts.isNotEmpty()) InfoFactGrid(model.facts)
                    model.notes.forEach { note ->
                        Text(note, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (model.chips.isNotEmpty()) InfoChipRow(model.chips, onAction)
                    Button(
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("info-sheet-close"),
                    ) { Text("Закрыть") }
                }
            }
            // The title doubles as the hero's content description.
            InfoSheetHero(
                art = model.artName,
                description = model.title,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

@Composable
private fun InfoSheetTitle(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space1),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The text's padding decides this box's size. The plate uses matchParentSize plus
        // FillBounds, so it stretches to whatever width the title needs, with 34.dp of plate on
        // each side.
        Box(contentAlignment = Alignment.Center) {
            // artAsset returns null when the plate asset is unavailable, and the title is then
            // drawn without a background.
            artAsset("title_plate")?.let { plate ->
                Image(
                    painter = painterResource(plate),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }
            Text(
                title,
                modifier = Modifier.padding(horizontal = 34.dp, vertical = QuestTokens.space1),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // A blank subtitle adds no row, so the spacing below the title collapses.
        if (subtitle.isNotBlank()) {
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun InfoSheetHero(art: String, description: String, modifier: Modifier = Modifier) {
    Box(modifier.size(112.dp), contentAlignment = Alignment.Center) {
        // Passes the reward icon as TokenArt's trailing content, tinted with the primary colour at
        // 72.dp inside the 112.dp frame.
        TokenArt(art, description, Modifier.size(112.dp)) {
            Icon(
                painter = painterResource(QuestIcons.reward),
                contentDescription = description,
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
private fun InfoSheetSlot(slot: InfoSlot, onAction: (ChildAction) -> Unit) {
    // Picks the middle block by slot variant. None draws nothing, and the enclosing column still
    // places its spacing around the empty slot.
    when (slot) {
        InfoSlot.None -> Unit
        is InfoSlot.Columns -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width in half regardless of how many rows each column
            // holds. The Top alignment keeps a shorter column pinned to the top.
            InfoColumnBlock(slot.left, Modifier.weight(1f))
            InfoColumnBlock(slot.right, Modifier.weight(1f))
        }
        is InfoSlot.Character -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarStack(slot.look, Modifier.size(88.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(QuestTokens.space1),
            ) {
                Text(slot.name, style = MaterialTheme.typography.titleMedium)
                if (slot.title.isNotBlank()) {
                    Text(slot.title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                // The fraction is xpIntoLevel / xpForNext. For example, 30 of 120 gives 0.25. When
                // xpForNext is zero or negative, the fraction is 0 so there is no division by
                // zero.
                LinearProgressIndicator(
                    progress = { if (slot.xpForNext > 0) slot.xpIntoLevel / slot.xpForNext.toFloat() else 0f },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The remaining XP is clamped at zero. With 30 of 120 it shows 90, and with 130 of
                // 120 it shows 0 rather than -10.
                Text(
                    "До следующего уровня — ${(slot.xpForNext - slot.xpIntoLevel).coerceAtLeast(0)} XP",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        is InfoSlot.Streak -> Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
            StreakRow(slot.days, Modifier, false)
            // The button appears only when a repairable date is present. The same date string is
            // sent back inside RepairStreak, so the handler receives exactly the value the slot
            // carried.
            if (slot.repairableDate.isNotEmpty()) {
                Button(
                    onClick = { onAction(ChildAction.RepairStreak(slot.repairableDate)) },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("info-repair-streak"),
                ) { Text("Восстановить") }
            }
        }
        is InfoSlot.BossBar -> Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
            // Shows raw damage over hp as text. Only the bar below is clamped, so the text may
            // read 150 / 100 while the bar stops at full.
            Text("${slot.damage} / ${slot.hp} XP", style = MaterialTheme.typography.titleMedium)
            // Damage 40 with hp 100 gives 0.4. Damage 150 with hp 100 is clamped to 1.0. When hp
            // is zero or negative the bar stays empty.
            LinearProgressIndicator(
                progress = {
                    if (slot.hp > 0) (slot.damage.toFloat() / slot.hp.toFloat()).coerceIn(0f, 1f) else 0f
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        is InfoSlot.Showcase -> {
            // An empty list shows the slot's own emptyText instead of a grid.
            if (slot.items.isEmpty()) {
                Text(
                    text = slot.emptyText,
                    modifier = Modifier.testTag("showcase-empty"),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
                    // Items are laid out four per row. For example, six items give a row of 4 and
                    // a row of 2.
                    slot.items.chunked(4).forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowItems.forEach { item ->
                                ShowcaseTile(item, Modifier.weight(1f))
                            }
                            // Filler boxes take the unused weight in a short last row. In the
                            // example, the 2 remaining tiles stay one quarter wide and
                            // left-aligned instead of stretching to halves.
                            repeat(4 - rowItems.size) { Box(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ShowcaseTile(item: ShowcaseItem, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background so the fill follows the rounded shape. The border frame colour
    // comes from the item's rarity, and padding is applied inside the border.
    Box(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))
            .border(2.dp, Rarities.of(item.rarity).frame, shape)
            .padding(QuestTokens.space1)
            .testTag("showcase:${item.id}"),
        contentAlignment = Alignment.Center,
    ) {
        // This empty 56.dp box sets the tile's minimum size. The 48.dp art is centred within it,
        // leaving a margin inside the frame.
        Box(Modifier.size(56.dp))
        // The showcase item is turned into a Cosmetic using only its id, kind and rarity, so
        // CosmeticArt can draw it.
        CosmeticArt(
            item = Cosmetic(
                id = item.id,
                kind = item.kind,
                rarity = item.rarity,
            ),
            modifier = Modifier
                .size(48.dp)
                .alpha(if (item.owned) 0.35f else 1f),
        )
    }
}

@Composable
private fun InfoColumnBlock(column: InfoColumn, modifier: Modifier = Modifier) {
    // Renders one side of the Columns slot: a titled list where each row pairs a 20.dp icon with
    // its text above its amount.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
        Text(column.title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
        column.rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                verticalAlignment = Alignment.Top,
            ) {
                // Supplies the reward icon as TokenArt's trailing content, filling the 20.dp box,
                // with no content description.
                TokenArt(row.art, null, Modifier.size(20.dp)) {
                    Icon(
                        painter = painterResource(QuestIcons.reward),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Column {
                    Text(row.text, style = MaterialTheme.typography.bodySmall)
                    Text(row.amount, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

@Composable
private fun InfoFactGrid(facts: List<InfoFact>) {
    Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
        // Facts are paired into rows of two. An odd count leaves a single fact in the last row.
        facts.chunked(2).forEach { rowFacts ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                verticalAlignment = Alignment.Top,
            ) {
                rowFacts.forEach { fact ->
                    InfoFactTile(fact, Modifier.weight(1f))
                }
                // For example, with three facts the last row holds one tile plus this empty
                // weighted box, so the tile keeps half width instead of spanning the row.
                if (rowFacts.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun InfoFactTile(fact: InfoFact, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))
            .then(
                if (fact.rarity.isBlank()) {
                    Modifier
                } else {
                    Modifier.border(2.dp, Rarities.of(fact.rarity).frame, shape)
                },
            )
            .padding(QuestTokens.space3)
            .testTag("info-fact:${fact.label}"),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
        ) {
            // Supplies the streak icon as TokenArt's trailing content at 24.dp, tinted with the
            // primary colour.
            TokenArt(fact.artName, null, Modifier.size(24.dp)) {
                Icon(
                    painter = painterResource(QuestIcons.streak),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Column {
                Text(
                    fact.label,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(fact.value, style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}

@Composable
private fun InfoChipRow(chips: List<InfoChip>, onAction: (ChildAction) -> Unit) {
    // FlowRow wraps chips onto new lines when they exceed the width, and spacing applies both
    // between chips and between wrapped lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space2),
    ) {
        // Each chip is one clickable row with button semantics that sends its own stored action.
        // The 48.dp minimum height keeps a usable touch target even for short labels.
        chips.forEach { chip ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))
                    .clickable(role = Role.Button) { onAction(chip.action) }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = QuestTokens.space3, vertical = QuestTokens.space2)
                    .testTag("info-chip:${chip.label}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
            ) {
                // The icon is decorative with a null description. Accessibility services read the
                // chip's label text instead.
                Icon(
                    painter = painterResource(chip.icon),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(chip.label, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
