package ru.dratador.app.ui.child

import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.auth.FamilyReward
import ru.dratador.app.auth.RewardRedemption

/** Снимок витрины магазина. */
data class ShopModel(
    val coins: Int = 0,
    val chests: List<Pair<String, String>> = emptyList(),
    val chestPrice: Int = 20,
    val rewards: List<FamilyReward> = emptyList(),
    val redemptions: List<RewardRedemption> = emptyList(),
    val purchasable: List<Cosmetic> = emptyList(),
    val cosmeticPrice: Int = 80,
)
