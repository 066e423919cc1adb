/*
 * Enumerates nine push route constants that carry no data or behaviour of their own.
 */
package ru.dratador.app.push

enum class PushRoute {
    HOME,
    TASKS,
    WITHDRAWALS,
    CHESTS,
    COLLECTION,
    ACHIEVEMENTS,
    PROGRESS,
    REWARDS,
    NOTIFICATIONS
}
