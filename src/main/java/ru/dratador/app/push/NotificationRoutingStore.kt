/*
 * Persists each channel's delivery choice in private shared preferences, one string per channel,
 * keyed by the channel's enum name and holding the delivery's enum name. load reads each channel
 * on its own, save writes all three in a single edit, and after forget every channel loads as
 * PUSH.
 */
package ru.dratador.app.push

import android.content.Context

/**
 * Локальное хранилище выбора канала доставки уведомлений.
 * Запись через apply, неизвестные или отсутствующие значения читаются как PUSH.
 */
class NotificationRoutingStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun load(): NotificationRouting = NotificationRouting(
        rewards = read(NotificationChannelKind.REWARDS),
        tasks = read(NotificationChannelKind.TASKS),
        family = read(NotificationChannelKind.FAMILY)
    )

    fun save(routing: NotificationRouting) {
        preferences.edit()
            .putString(NotificationChannelKind.REWARDS.name, routing.rewards.name)
            .putString(NotificationChannelKind.TASKS.name, routing.tasks.name)
            .putString(NotificationChannelKind.FAMILY.name, routing.family.name)
            .apply()
    }

    /** Удаляет все сохранённые настройки доставки. */
    fun forget() = preferences.edit().clear().apply()

    private fun read(channel: NotificationChannelKind): NotificationDelivery {
        val stored = preferences.getString(channel.name, null) ?: return NotificationDelivery.PUSH
        // valueOf throws for a stored name that matches no constant, and runCatching turns that
        // into PUSH rather than a crash.
        return runCatching { NotificationDelivery.valueOf(stored) }
            .getOrDefault(NotificationDelivery.PUSH)
    }

    private companion object {
        const val NAME = "notification_routing"
    }
}
