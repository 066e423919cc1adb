package ru.dratador.app.ui.design

import ru.dratador.app.auth.Cosmetic

/**
 * Titles are looked up by exact id. An id missing here falls back to the raw id.
 */
private val titleNames = mapOf(
    "title_level_10" to "Повелитель порядка",
    "title_level_20" to "Герой кухни",
    "title_level_30" to "Исследователь",
    "title_level_40" to "Семейный герой",
    "title_level_50" to "Легенда",
    "title_set_astronaut" to "Космонавт",
    "title_set_pirate" to "Пират",
    "title_set_ninja" to "Ниндзя",
    "title_set_explorer" to "Проводник",
    "title_set_midnight" to "Полночь",
)

/** Понятное название товара; если его нет — id товара. */
fun cosmeticName(item: Cosmetic): String = when (item.kind) {
    "TITLE" -> titleNames[item.id]
    "CARD" -> BankCards.all.firstOrNull { it.id == item.id }?.displayName
    "BACKGROUND" -> Backgrounds.all.firstOrNull { it.id == item.id }?.displayName
    else -> ProofCatalog.items.firstOrNull { it.id == item.id }?.displayName ?: titleNames[item.id]
} ?: item.id

/**
 * Название товара с данным id из списка; если товара в списке нет — сам id.
 */
fun cosmeticName(items: List<Cosmetic>, id: String): String {
    // When the id is absent from items, the raw id is returned without any catalog lookup.
    return items.firstOrNull { it.id == id }?.let { cosmeticName(it) } ?: id
}
