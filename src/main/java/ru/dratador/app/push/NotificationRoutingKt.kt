@file:JvmName("NotificationRoutingKt")

package ru.dratador.app.push

/**
 * Maps a raw kind string to its channel, then reads that channel's delivery.
 */
fun deliveryOf(routing: NotificationRouting, kind: String): NotificationDelivery = routing.of(channelOf(kind))

/**
 * The channel of a kind, as the channels describe themselves: rewards and progress, family money
 * and the family shop, and tasks, which also take any kind this build doesn't know.
 */
fun channelOf(kind: String): NotificationChannelKind = when (kind) {
    "CHEST_GRANTED", "GIFT_GRANTED", "LEVEL_UP", "CHILD_LEVEL_UP", "ACHIEVEMENT_EARNED",
    "BOSS_DEFEATED", "SET_COMPLETED", "STREAK_MILESTONE", "STREAK_AT_RISK" -> NotificationChannelKind.REWARDS
    "WITHDRAWAL_REQUESTED", "WITHDRAWAL_COMPLETED", "WITHDRAWAL_REJECTED", "REDEMPTION_REQUESTED",
    "REWARD_FULFILLED", "REWARD_DECLINED", "CHILD_JOINED" -> NotificationChannelKind.FAMILY
    else -> NotificationChannelKind.TASKS
}
