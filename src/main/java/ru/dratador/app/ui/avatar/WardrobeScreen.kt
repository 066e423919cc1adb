/*
 * Renders the wardrobe editor: a header with a close button, a live avatar preview, a horizontally
 * scrolling row of layer tabs, a two-column grid of items for the chosen layer, and buttons to
 * apply or discard changes. WardrobeScreen keeps no state of its own. It reads everything from
 * WardrobeState and reports each tap as a WardrobeAction through onAction, so the caller must pass
 * back an updated state before the tabs, tiles or buttons change. For the current category, the
 * previewed outfit and the equipped outfit are each reduced to one worn item. Each tile compares
 * its id against both, so it can show whether it is locked, equipped or being tried on.
 */
package ru.dratador.app.ui.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.dratador.app.ui.design.AvatarItem
import ru.dratador.app.ui.design.AvatarLayer
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.ProofCatalog
import ru.dratador.app.ui.design.QuestTokens

/**
 * Sets the left-to-right order of the category tabs. Each tab is keyed by the enum name, so a
 * layer must not appear twice here.
 */
private val CATEGORIES = listOf(
    AvatarLayer.BODY, AvatarLayer.HAIR, AvatarLayer.CLOTHES, AvatarLayer.SHOES,
    AvatarLayer.HEADWEAR, AvatarLayer.ACCESSORY, AvatarLayer.EMOTION,
)

@Composable
fun WardrobeScreen(state: WardrobeState, onAction: (WardrobeAction) -> Unit, modifier: Modifier = Modifier) {
    // The grid lists items for the preview's characterId and the selected category.
    val items = ProofCatalog.itemsFor(state.preview.characterId, state.category)
    // Either lookup is null when nothing in this category is worn. A null previewItem is what
    // marks the bare option as selected.
    val previewItem = ProofCatalog.wornIn(state.preview, state.category)
    val equippedItem = ProofCatalog.wornIn(state.equipped, state.category)
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = QuestTokens.space4),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
    ) {
        Row(Modifier.fillMaxWidth().padding(top = QuestTokens.space3), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Гардероб", style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = { onAction(WardrobeAction.Close) }) { Text("Закрыть") }
        }

        // Draws state.preview rather than state.equipped, so a tried-on item shows here before
        // Equip is pressed.
        AvatarStack(state.preview, Modifier.height(200.dp).fillMaxWidth().testTag("wardrobe-preview"))

        // The fade overlays the end of the category row.
        val fade = MaterialTheme.colorScheme.surface
        // The fade Box is declared after the LazyRow, so it is drawn on top of the tabs.
        // matchParentSize gives it the row's size without adding to the Box's measured size.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The end padding lets the last tab scroll fully clear of the faded edge.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                contentPadding = PaddingValues(end = QuestTokens.space5),
                modifier = Modifier.fillMaxWidth().testTag("category-row"),
            ) {
                items(CATEGORIES, key = { it.name }) { layer ->
                    CategoryTab(layer, selected = layer == state.category, onSelect = { onAction(WardrobeAction.SelectCategory(layer)) })
                }
            }
            // The gradient stays fully transparent for the first 88% of the width, then blends
            // into the surface colour. On a 400dp row, for example, only the last 48dp is faded.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.horizontalGradient(
                            0.88f to fade.copy(alpha = 0f),
                            1f to fade,
                        ),
                    ),
            )
        }

        // weight(1f) gives the grid whatever height the header, preview, tabs and buttons leave
        // free, so only the grid scrolls vertically.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f).testTag("wardrobe-grid"),
            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
            verticalArrangement = Arrangement.spacedBy(QuestTokens.space2),
            contentPadding = PaddingValues(bottom = QuestTokens.space3),
        ) {
            // Only optional layers get a bare tile, and it always takes the first cell. Selecting
            // it sends TakeOff for the current category.
            if (state.category.optional) {
                item(key = "bare") {
                    BareOption(state.category, selected = previewItem == null, onSelect = { onAction(WardrobeAction.TakeOff(state.category)) })
                }
            }
            // Item ids serve as lazy keys, so they must be unique within a category.
            // LazyVerticalGrid rejects duplicate keys.
            items(items, key = { it.id }) { item ->
                ItemTile(
                    item = item,
                    unlocked = item.id in state.unlocked,
                    previewed = previewItem?.id == item.id,
                    equipped = equippedItem?.id == item.id,
                    label = state.labels[item.id].orEmpty(),
                    onTryOn = { onAction(WardrobeAction.TryOn(item.id)) },
                )
            }
        }

        // Both buttons depend on the same flag, so they are either both enabled or both disabled.
        Row(Modifier.fillMaxWidth().padding(bottom = QuestTokens.space4), horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { onAction(WardrobeAction.Equip) },
                enabled = state.hasUnappliedChanges,
                modifier = Modifier.weight(1f).defaultMinSize(minHeight = 48.dp),
            ) { Text("Надеть") }
            TextButton(
                onClick = { onAction(WardrobeAction.Discard) },
                enabled = state.hasUnappliedChanges,
                modifier = Modifier.defaultMinSize(minHeight = 48.dp),
            ) { Text("Отменить примерку") }
        }
    }
}

/** A category tab: a selectable surface. */
@Composable
internal fun CategoryTab(layer: AvatarLayer, selected: Boolean, onSelect: () -> Unit) {
    // Selection is shown to accessibility services through Role.Tab, and to sighted users by
    // tinting the label with the primary colour.
    GlassSurface(
        contentPadding = PaddingValues(horizontal = QuestTokens.space3, vertical = QuestTokens.space3),
        modifier = Modifier
            .defaultMinSize(minHeight = 48.dp)
            .selectable(selected = selected, onClick = onSelect, role = Role.Tab),
    ) {
        Text(
            layer.categoryName,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun BareOption(layer: AvatarLayer, selected: Boolean, onSelect: () -> Unit) {
    // Uses Role.RadioButton, like an unlocked ItemTile, so the bare option and the items form a
    // single choice group.
    GlassSurface(
        contentPadding = PaddingValues(QuestTokens.space2),
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .selectable(selected = selected, onClick = onSelect, role = Role.RadioButton),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            // Empty art slot of the same size as an item thumbnail.
            Box(Modifier.size(ART_SLOT_SIZE))
            // HEADWEAR gets its own caption. Every other optional layer falls back to the
            // accessory caption.
            Text(
                if (layer == AvatarLayer.HEADWEAR) "Без шапки" else "Без аксессуара",
                style = MaterialTheme.typography.titleSmall,
                textAlign = TextAlign.Center,
            )
            // Shown only while this option is the previewed choice. This matches the "Примерено"
            // mark on item tiles.
            if (selected) Text("Примерено", color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** The icon-sized art slot used for thumbnails and the bare option. */
private val ART_SLOT_SIZE = 104.dp

/**
 * One item as a grid cell: art, name, and unlock state.
 *
 * A locked item is not selectable.
 */
@Composable
internal fun ItemTile(
    item: AvatarItem,
    unlocked: Boolean,
    previewed: Boolean,
    equipped: Boolean,
    label: String,
    onTryOn: () -> Unit,
) {
    // These modifiers are shared by every tile. The test tag lets tests find a tile by item id
    // whether or not it is locked.
    val base = Modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = 48.dp)
        .testTag("item:${item.id}")
    // A locked tile gets no selectable modifier, so it has no click handler and onTryOn can never
    // fire for it.
    val modifier = if (unlocked) {
        base.selectable(selected = previewed, onClick = onTryOn, role = Role.RadioButton)
    } else {
        base
    }
    GlassSurface(contentPadding = PaddingValues(QuestTokens.space2), modifier = modifier) {
        Column(
            verticalArrangement = Arrangement.spacedBy(QuestTokens.space1),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // If an item has no thumbnail, no image or spacer is drawn. Such a tile is shorter
            // than the bare option, which always reserves ART_SLOT_SIZE.
            AvatarDrawables.thumbnail(item)?.let { art ->
                Image(
                    painter = painterResource(art),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(ART_SLOT_SIZE).testTag("thumb:${item.id}"),
                    // A locked item is dimmed.
                    alpha = if (unlocked) 1f else 0.45f,
                )
            }
            Text(item.displayName, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
            // Branch order sets priority: locked first, then equipped, then previewed. An item
            // that is both equipped and previewed shows only "Надето". A tile that matches none of
            // these shows no status line.
            when {
                // The caller's label wins if it is not blank. Otherwise the item's unlockLabel is
                // used, and the fixed text appears only when both are missing or blank.
                !unlocked -> Text(
                    label.ifBlank { item.unlockLabel ?: "Откроется позже" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                equipped -> Text("Надето", color = MaterialTheme.colorScheme.primary)
                previewed -> Text("Примерено", color = MaterialTheme.colorScheme.secondary)
            }
        }
    }
}
