package ru.dratador.app.ui.child

/** Плитка витрины дома. */
data class ShowcaseItem(val id: String, val kind: String, val rarity: String, val owned: Boolean)
