package ru.dratador.app.auth

/**
 * Empty nextBefore is the default when no value is given.
 */
data class NotificationPage(
    val items: List<AppNotification> = emptyList(),
    val unread: Int = 0,
    val nextBefore: String = "",
)
