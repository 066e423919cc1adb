/*
 * Relays FCM callbacks: each new token goes to PushRuntime tagged as FCM, and each message's data
 * map goes to PushNotifications.show with this service as context.
 */
package ru.dratador.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseAppMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRuntime.update(PushProvider.FCM, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushNotifications.show(this, message.data)
    }
}
