package ru.dratador.app.push

/**
 * Every field has a default, so a payload missing any key still builds; absent numbers read as 0,
 * absent strings as empty, absent lists as empty.
 */
data class NotificationPayload(
    val xp: Int = 0,
    val crystals: Int = 0,
    val rarity: String = "",
    val source: String = "",
    val chestId: String = "",
    val level: Int = 0,
    val rank: String = "",
    val unlocked: List<String> = emptyList(),
    val achievementId: String = "",
    val weekStart: String = "",
    val setId: String = "",
    val days: Int = 0,
    val freezesLeft: Int = 0,
    val redemptionId: String = "",
    val rewardId: String = "",
    val priceCrystals: Int = 0,
    val comment: String = "",
    val amountKopecks: Long = 0L
)
