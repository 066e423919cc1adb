package ru.dratador.app.ui.prototype

/** The child's own navigation. */
enum class ChildScreen { HOME, WARDROBE, PROFILE, COLLECTION, SHOP, HISTORY, NOTIFICATIONS, NOTIFICATION_ROUTING }
