/*
 * Reward record; only id and title are required, and stock defaults to null.
 */
package ru.dratador.app.auth

data class FamilyReward(
    val id: String,
    val title: String,
    val description: String = "",
    val icon: String = "",
    val priceCrystals: Int = 0,
    val stock: Int? = null,
    val active: Boolean = true,
    val imageUrl: String = "",
)
