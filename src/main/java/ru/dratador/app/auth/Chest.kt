/*
 * Immutable chest record needing only an id; source defaults to EVENT, rarity to COMMON.
 */
package ru.dratador.app.auth

data class Chest(
    val id: String,
    val source: String ="EVENT",
    val rarity: String="COMMON",
    val cosmeticId: String ="",
    val coinsInstead: Int=0,
    val message:String ="",
    val openedAt: String="",
)
