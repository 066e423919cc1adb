/*
 * Renders the child's shop screen: a header showing the crystal balance, a tab row that switches
 * between chests, parent-defined rewards and cosmetics, and one lazy list filled by the section
 * builder for the selected tab. Every displayed value comes from the ShopModel passed in. The only
 * local state is the selected tab. Each user choice goes upward through onAction as a ChildAction,
 * and nothing here changes the model itself. One backdrop is shared: the list records it, and the
 * floating navigation bar drawn over the list in the same Box receives it. Affordability is
 * recomputed on each render by comparing model.coins with the relevant price.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.ui.design.CrystalArt
import ru.dratador.app.ui.design.FloatingNavigation
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestTokens
import ru.dratador.app.ui.design.Rarities
import ru.dratador.app.ui.design.cosmeticName
import ru.dratador.app.ui.design.recordBackdrop
import ru.dratador.app.ui.design.rememberBackdrop

/**
 * Matches initialTab against ShopTab entry names exactly, so the caller can open a specific tab by
 * name. For example, "REWARDS" selects the reward tab, while "rewards" or the default empty string
 * falls back to chests.
 */
@Composable
fun ShopScreen(
    model: ShopModel,
    onAction: (ChildAction) -> Unit,
    modifier: Modifier = Modifier,
    initialTab: String = "",
) {
    // Created once per screen and passed to two places: the LazyColumn records into it and
    // FloatingNavigation receives it. Both must use this same instance.
    val backdrop = rememberBackdrop()

    // An unknown tab name falls back to the chest tab.
    val tab = remember(initialTab) {
        // The state is keyed on initialTab. A new initialTab from the caller resets the selection,
        // while a tab the user picked survives recompositions that keep the same initialTab.
        mutableStateOf(ShopTab.entries.find { it.name == initialTab } ?: ShopTab.CHESTS)
    }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = QuestTokens.space4,
                        top = QuestTokens.space4,
                        end = QuestTokens.space4,
                    ),
                verticalArrangement = Arrangement.spacedBy(QuestTokens.space1),
            ) {
                Text("Магазин", style = MaterialTheme.typography.headlineSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CrystalArt(
                        "Кристаллы",
                        Modifier.size(28.dp),
                    )
                    Text(
                        model.coins.toString(),
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier
                            .padding(start = QuestTokens.space2)
                            .testTag("shop-balance"),
                    )
                }
            }
            // The selected index is the enum ordinal. This lines up with the tabs because they are
            // emitted from ShopTab.entries in that same order.
            TabRow(selectedTabIndex = tab.value.ordinal) {
                ShopTab.entries.forEach { item ->
                    Tab(
                        selected = tab.value == item,
                        onClick = { tab.value = item },
                        text = { Text(item.label) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                }
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("shop-list")
                    .recordBackdrop(backdrop),
                contentPadding = PaddingValues(
                    start = QuestTokens.space4,
                    top = QuestTokens.space3,
                    end = QuestTokens.space4,
                    bottom = QuestTokens.floatingClearance,
                ),
                verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            ) {
                // Only the selected tab's section is emitted, so switching tabs replaces the whole
                // list content rather than scrolling within it.
                when (tab.value) {
                    ShopTab.CHESTS -> chestSection(model, onAction)
                    ShopTab.REWARDS -> rewardSection(model, onAction)
                    ShopTab.COSMETICS -> cosmeticSection(model, onAction)
                }
            }
        }
        // Drawn after the Column, so it sits on top of the list at the bottom edge. It marks
        // "shop" as current and forwards any chosen destination as ChildAction.Navigate.
        FloatingNavigation(
            destinations = childNavigation,
            selected = "shop",
            onSelect = { onAction(ChildAction.Navigate(it)) },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(QuestTokens.space3)
                .fillMaxWidth(),
            backdrop = backdrop,
        )
    }
}

/**
 * Emits one card per chest, then the purchase card, then an empty-state text if there are no
 * chests. Chests are (name, rarity) pairs keyed by name. Names must therefore be unique, because a
 * Compose lazy list rejects duplicate keys.
 */
private fun LazyListScope.chestSection(
    model: ShopModel,
    onAction: (ChildAction) -> Unit,
) {
    items(
        items = model.chests,
        key = { it.first },
    ) { (name, rarity) ->
        val parsed = Rarities.of(rarity)
        // The chest's card shows the parsed rarity twice: as the label of the neutral chest mark
        // and as text tinted with the rarity's frame colour.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("shop-chest:$name"),
        ) {
            NeutralChestMark(
                name = parsed.displayName,
                modifier = Modifier.size(56.dp),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(QuestTokens.space1),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(name, style = MaterialTheme.typography.titleMedium)
                Text(
                    parsed.displayName,
                    color = parsed.frame,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
    // The purchase card is emitted whether or not any chests are listed. With an empty chest list
    // it appears above the "no chests yet" text.
    item {
        // For example, with coins = 30 and chestPrice = 50 this is false: the buy button is
        // disabled and the shortfall line reads 20.
        val canAfford = model.coins >= model.chestPrice
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("buy-chest"),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                horizontalAlignment = Alignment.Start,
            ) {
                // Tapping the title and odds block opens the chest info sheet with the fixed
                // argument "COMMON", whatever chests are listed above.
                Column(
                    modifier = Modifier.clickable(role = Role.Button) {
                        onAction(
                            ChildAction.OpenInfo(
                                InfoSheetKind.CHEST,
                                "COMMON",
                            ),
                        )
                    },
                    verticalArrangement = Arrangement.spacedBy(
                        QuestTokens.space2,
                    ),
                ) {
                    Text("Купить сундук", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Шансы: ${Rarities.oddsLine()}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(
                    onClick = { onAction(ChildAction.BuyChest) },
                    enabled = canAfford,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 48.dp)
                        .testTag("buy-chest-action"),
                ) {
                    Price(
                        amount = model.chestPrice,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // Shown only when the price exceeds the balance, so the printed difference is
                // always positive.
                if (!canAfford) {
                    Text(
                        "Не хватает ${model.chestPrice - model.coins}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
    if (model.chests.isEmpty()) {
        item {
            Text(
                "Сундуков пока нет.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shared price label for chests, rewards and cosmetics: a small crystal icon followed by the
 * amount.
 */
@Composable
private fun Price(
    amount: Int,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        CrystalArt("кристаллов", Modifier.size(18.dp))
        Text(
            amount.toString(),
            style = style,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}

/**
 * The empty-state text comes first, and with no rewards nothing else precedes the redemptions
 * block. Rewards are keyed by id and redemptions by their own id. Both sets share this one list,
 * so keys must not repeat across them.
 */
private fun LazyListScope.rewardSection(
    model: ShopModel,
    onAction: (ChildAction) -> Unit,
) {
    if (model.rewards.isEmpty()) {
        item {
            Text(
                "Родитель ещё не добавил награды.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    items(
        items = model.rewards,
        key = { it.id },
    ) { reward ->
        val soldOut = reward.stock?.let { it <= 0 } ?: false
        // A reward priced 0 is affordable whenever coins is at least 0.
        val canAfford = model.coins >= reward.priceCrystals
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("reward:${reward.id}"),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
                Text(reward.title, style = MaterialTheme.typography.titleSmall)
                reward.description?.let { Text(it) }
                Text(
                    typeMark(reward.icon),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Price(
                    amount = reward.priceCrystals,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Enabled only when the reward is both affordable and in stock. RedeemReward
                // carries just the reward id, so any price check beyond this button is left to the
                // action's handler.
                Button(
                    onClick = { onAction(ChildAction.RedeemReward(reward.id)) },
                    enabled = canAfford && !soldOut,
                    modifier = Modifier
                        .defaultMinSize(minHeight = 48.dp)
                        .testTag("buy-reward:${reward.id}"),
                ) {
                    // Sold out takes precedence over price. A free reward in stock reads
                    // "Получить", and any other reward reads "Купить".
                    Text(
                        when {
                            soldOut -> "Нет в наличии"
                            reward.priceCrystals == 0 -> "Получить"
                            else -> "Купить"
                        },
                    )
                }
            }
            // Checked independently of stock, so a sold-out reward that is also too expensive
            // still shows the shortfall.
            if (!canAfford) {
                Text(
                    "Не хватает ${reward.priceCrystals - model.coins}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // The header and the request cards appear only when there is at least one redemption. Each
    // card shows the title, a status label and the cost text.
    if (model.redemptions.isNotEmpty()) {
        item {
            Text(
                "Запросы",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        items(
            items = model.redemptions,
            key = { it.id },
        ) { redemption ->
            GlassSurface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("redemption:${redemption.id}"),
            ) {
                Column {
                    Text(redemption.title, style = MaterialTheme.typography.titleSmall)
                    Text(
                        statusText(redemption.status),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(redemptionCost(redemption.priceCrystals))
            }
        }
    }
}

/**
 * Maps the two final statuses to their labels. Every other string, including unknown or empty
 * statuses, falls through to the "parent will confirm" text.
 */
private fun statusText(status: String): String {
    when (status) {
        "FULFILLED" -> return "Выдано"
        "REJECTED" -> return "Отклонено"
    }
    return "Родитель подтвердит"
}

/**
 * Lays out purchasable cosmetics two per row below an empty-state text that appears only when the
 * list is empty.
 */
private fun LazyListScope.cosmeticSection(
    model: ShopModel,
    onAction: (ChildAction) -> Unit,
) {
    if (model.purchasable.isEmpty()) {
        item {
            Text(
                "Новых оформлений пока нет.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // Two tiles per row; a spacer keeps a lone last tile at half width.
    val rows = model.purchasable.chunked(2)
    // chunked(2) on five cosmetics yields rows of 2, 2 and 1. Each row is keyed by its first
    // cosmetic's id, which stays unique as long as cosmetic ids are unique. Every chunk has at
    // least one element, so first() cannot fail.
    items(items = rows, key = { it.first().id }) { row ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { cosmetic ->
                CosmeticTile(cosmetic, model, onAction, Modifier.weight(1f))
            }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Every tile uses the single model.cosmeticPrice, not a per-item price. The caller passes a
 * weighted modifier, which sets the tile's share of the row width.
 */
@Composable
private fun CosmeticTile(
    cosmetic: Cosmetic,
    model: ShopModel,
    onAction: (ChildAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // For example, coins = 10 and cosmeticPrice = 25 disables the button and shows a shortfall of
    // 15.
    val canAfford = model.coins >= model.cosmeticPrice
    GlassSurface(
        modifier = modifier.testTag("purchase:${cosmetic.id}"),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(QuestTokens.space2),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CosmeticArt(
                cosmetic,
                Modifier
                    .fillMaxWidth()
                    .height(96.dp),
            )
            // The name is limited to two centred lines with an ellipsis, so a long name does not
            // make one tile in the row grow without bound.
            val label = cosmeticName(cosmetic)
            Text(
                label,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            // Sends only the cosmetic id. The price shown here is the shared cosmetic price, not
            // something carried in the action.
            Button(
                onClick = { onAction(ChildAction.PurchaseCosmetic(cosmetic.id)) },
                enabled = canAfford,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .testTag("purchase-action:${cosmetic.id}"),
            ) {
                Price(
                    amount = model.cosmeticPrice,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            if (!canAfford) {
                Text(
                    "Не хватает ${model.cosmeticPrice - model.coins}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
