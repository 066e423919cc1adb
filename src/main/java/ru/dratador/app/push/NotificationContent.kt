package ru.dratador.app.push

/**
 * Empty art and rarity mean none was supplied.
 */
data class NotificationContent(
    val title: String,
    val body: String,
    val art: String = "",
    val rarity: String = "",
)
