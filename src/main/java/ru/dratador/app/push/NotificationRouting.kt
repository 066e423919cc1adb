package ru.dratador.app.push

/**
 * Each channel defaults to PUSH, so a fresh routing delivers everything by push until changed.
 */
data class NotificationRouting(
    val rewards: NotificationDelivery = NotificationDelivery.PUSH,
    val tasks: NotificationDelivery = NotificationDelivery.PUSH,
    val family: NotificationDelivery = NotificationDelivery.PUSH
) {
    /**
     * The exhaustive when keeps this in step with every channel kind.
     */
    fun of(channel: NotificationChannelKind): NotificationDelivery = when (channel) {
        NotificationChannelKind.REWARDS -> rewards
        NotificationChannelKind.TASKS -> tasks
        NotificationChannelKind.FAMILY -> family
    }

    /**
     * Returns a new copy with only the given channel changed; the receiver is left untouched.
     */
    fun with(channel: NotificationChannelKind, delivery: NotificationDelivery): NotificationRouting =
        when (channel) {
            NotificationChannelKind.REWARDS -> copy(rewards = delivery)
            NotificationChannelKind.TASKS -> copy(tasks = delivery)
            NotificationChannelKind.FAMILY -> copy(family = delivery)
        }
}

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
