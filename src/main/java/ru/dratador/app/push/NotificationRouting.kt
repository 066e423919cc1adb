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
