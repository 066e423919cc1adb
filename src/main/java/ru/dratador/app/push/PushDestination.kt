package ru.dratador.app.push

/**
 * Screens a push notification can lead to.
 */
enum class PushDestination {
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
