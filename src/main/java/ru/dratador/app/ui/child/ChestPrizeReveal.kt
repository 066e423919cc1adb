package ru.dratador.app.ui.child

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.dratador.app.auth.Chest
import ru.dratador.app.auth.RemoteCollection
import ru.dratador.app.ui.design.ChestPrize
import ru.dratador.app.ui.design.ChestReveal
import ru.dratador.app.ui.design.Rarities
import ru.dratador.app.ui.design.ReelTile
import ru.dratador.app.ui.design.cosmeticName

/** Что выпало из открытого сундука: вещь с её названием или кристаллы взамен. */
fun chestPrize(chest: Chest, collection: RemoteCollection): ChestPrize =
    if (chest.cosmeticId.isNotBlank()) {
        // A non-blank cosmeticId means the chest gave an item. Otherwise it paid crystals, and
        // coinsInstead is the amount shown.
        ChestPrize.Item(chest.cosmeticId, cosmeticName(collection.items, chest.cosmeticId))
    } else {
        ChestPrize.Coins(chest.coinsInstead)
    }

/**
 * Церемония открытого сундука: лента крутится по вещам той же редкости своего героя и встаёт на
 * приз. «Надеть» — [onEquip] (см. [equipChestPrize]).
 */
@Composable
fun ChestPrizeReveal(
    chest: Chest,
    collection: RemoteCollection,
    onEquip: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val items = collection.items
    ChestReveal(
        rarity = Rarities.of(chest.rarity),
        prize = chestPrize(chest, collection),
        pool = chestPool(items, chest.rarity, collection.look.characterId).map { ReelTile(it.id, cosmeticName(it)) },
        tileArt = { tile, tileModifier -> items.firstOrNull { it.id == tile.id }?.let { CosmeticArt(it, tileModifier) } },
        onEquip = onEquip,
        onClose = onClose,
        modifier = modifier,
    )
}
