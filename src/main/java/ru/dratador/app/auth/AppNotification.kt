package ru.dratador.app.auth

import ru.dratador.app.push.NotificationPayload

/**
 * Only id and kind are required; empty strings stand for an absent task or withdrawal link.
 */
data class AppNotification(
    val id: String,
    val kind: String,
    val taskId: String = "",
    val withdrawalId: String = "",
    val createdAt: String = "",
    val payload: NotificationPayload = NotificationPayload(),
    val read: Boolean = false,
    /** The payload's JSON as it came, for a system notification that parses it again. */
    val payloadJson: String = "",
)
