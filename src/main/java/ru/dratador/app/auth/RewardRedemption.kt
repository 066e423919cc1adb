/*
 * Describes one reward redemption as returned by redeemReward and decideRedemption; only id is
 * required, and status defaults to REQUESTED.
 */
package ru.dratador.app.auth

data class RewardRedemption(
    val id: String,
    val rewardId: String = "",
    val childId: String = "",
    val childName: String = "",
    val title: String = "",
    val priceCrystals: Int = 0,
    val status: String = "REQUESTED",
    val comment: String = "",
    val requestedAt: String = "",
    val decidedAt: String = "",
)
