package ru.dratador.app.ui.child

import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.auth.RemoteLook

// -------- одеть предмет в «Мой облик» -----------------------------------

/** Надевает открытый предмет; не найденный или закрытый — облик без изменений. */
fun equipInto(look: RemoteLook, items: List<Cosmetic>, id: String): RemoteLook =
    items.firstOrNull { it.id == id && it.unlocked }?.let { placeInto(look, it) } ?: look

/** Надевает предмет без проверки открытости — для выигранного в рулетке. */
fun equipWon(look: RemoteLook, items: List<Cosmetic>, id: String): RemoteLook =
    items.firstOrNull { it.id == id }?.let { placeInto(look, it) } ?: look

/**
 * Kind and layer must match these strings exactly. An unknown kind or layer returns the look
 * unchanged, so equipping it silently does nothing. Only the matching slot is replaced and every
 * other slot keeps its id. EMOTION sets emotionId, which wornIds leaves out.
 */
private fun placeInto(remote: RemoteLook, item: Cosmetic): RemoteLook = when (item.kind) {
    "BACKGROUND" -> remote.copy(backgroundId = item.id)
    "CARD" -> remote.copy(cardId = item.id)
    "TITLE" -> remote.copy(titleId = item.id)
    "AVATAR" -> when (item.layer) {
        "BODY" -> remote.copy(skinId = item.id)
        "CLOTHES" -> remote.copy(clothesId = item.id)
        "HAIR" -> remote.copy(hairId = item.id)
        "HEADWEAR" -> remote.copy(headwearId = item.id)
        "ACCESSORY" -> remote.copy(accessoryId = item.id)
        "EMOTION" -> remote.copy(emotionId = item.id)
        "SHOES" -> remote.copy(shoesId = item.id)
        else -> remote
    }
    else -> remote // прочие виды не надеваются
}

/** Непустые id всего, что сейчас надето (кроме эмоции). */
fun wornIds(look: RemoteLook): Set<String> = listOf(
    look.backgroundId,
    look.cardId,
    look.titleId,
    look.skinId,
    look.clothesId,
    look.hairId,
    look.shoesId,
    look.headwearId,
    look.accessoryId,
).filter { it.isNotBlank() }.toSet()

// -------- рулетка сундука ------------------------------------------------

/** Пул приза: предметы сундука нужной редкости, своего персонажа или общие, без повторов. */
fun chestPool(items: List<Cosmetic>, rarity: String, characterId: String): List<Cosmetic> =
    items.asSequence()
        .filter { it.unlockKind == "CHEST" && it.rarity == rarity }
        .filter { it.characterId.isBlank() || it.characterId == characterId }
        .distinctBy { it.id }
        .toList()
