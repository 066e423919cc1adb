/*
 * Immutable snapshot of push-delivery flags; its defaults describe the working case: everything
 * enabled, nothing restricted, and FCM with a token obtained.
 */
package ru.dratador.app.push

data class DeliveryState(
    val notificationsEnabled: Boolean = true,
    val channelEnabled: Boolean = true,
    val backgroundRestricted: Boolean = false,
    val ignoringBatteryOptimisations: Boolean = true,
    val pushProvider: PushProvider = PushProvider.FCM,
    val pushTokenObtained: Boolean = true,
    val pushTokenFailure: String = "",
    val manufacturer: String = "",
)
