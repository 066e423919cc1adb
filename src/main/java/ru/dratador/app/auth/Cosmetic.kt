/*
 * Holds one cosmetic item and its unlock status; only id and kind must be given, and an item
 * starts locked.
 */
package ru.dratador.app.auth

data class Cosmetic(
    val id: String,
    val kind: String,
    val characterId: String = "",
    val layer: String = "",
    val rarity: String = "COMMON",
    val setId: String = "",
    val unlockKind: String = "STARTER",
    val unlockLabel: String = "",
    val unlocked: Boolean = false,
    val unlockValue: Int = 0
)
