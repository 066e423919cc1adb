package ru.dratador.app.ui.child

import ru.dratador.app.auth.Achievement
import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.auth.CosmeticSet

/** Всё, что рисует коллекция: вещи, наборы, достижения, что сейчас надето. */
data class CollectionModel(
    val items: List<Cosmetic> = emptyList(),
    val sets: List<CosmeticSet> = emptyList(),
    val achievements: List<Achievement> = emptyList(),
    val equipped: Set<String> = emptySet(),
)
