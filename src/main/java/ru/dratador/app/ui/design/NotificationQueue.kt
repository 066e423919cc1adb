package ru.dratador.app.ui.design

import ru.dratador.app.auth.AppNotification
import ru.dratador.app.push.notificationWeight

/**
 * Очередь уведомлений — чистые правила, вынесенные из Compose.
 *
 * [burstOf] отбирает начальную пачку уведомлений с одинаковым временем
 * создания, а [heaviestOfBurst] выбирает из неё одно лучшее.
 */
fun burstOf(items: List<AppNotification>): List<AppNotification> {
    if (items.isEmpty()) return emptyList()
    // The burst depends on list order. Items with this time that come after a different time are
    // left out.
    val burstTime = items[0].createdAt
    return items.takeWhile { it.createdAt == burstTime }
}

/**
 * Лучшее уведомление пачки — по весу [notificationWeight]. При ничье
 * выбирается первое.
 */
fun heaviestOfBurst(items: List<AppNotification>): AppNotification? =
    burstOf(items).maxByOrNull { notificationWeight(it.kind, it.payload) }
