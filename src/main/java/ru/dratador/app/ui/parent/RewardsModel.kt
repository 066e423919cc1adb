/*
 * Holds the family's rewards, their redemptions and an error text, all empty by default.
 */
package ru.dratador.app.ui.parent

import ru.dratador.app.auth.FamilyReward
import ru.dratador.app.auth.RewardRedemption

data class RewardsModel(
    val rewards: List<FamilyReward> = emptyList(),
    val redemptions: List<RewardRedemption> = emptyList(),
    val error: String = "",
)
