/*
 * Carries reward fields for SessionController.saveReward; every field except clearStock is
 * nullable and defaults to null.
 */
package ru.dratador.app.auth

data class RewardDraft(
    val title: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val priceCrystals: Int? = null,
    val stock: Int? = null,
    val clearStock: Boolean = false,
    val active: Boolean? = null,
)
