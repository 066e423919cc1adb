/*
 * Relays HMS callbacks to the same PushRuntime and PushNotifications calls, tagged as HMS; a null
 * token, message or data map is dropped without any call.
 */
package ru.dratador.app.push

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class HuaweiAppMessagingService : HmsMessageService() {
    override fun onNewToken(token: String?) {
        token?.let { PushRuntime.update(PushProvider.HMS, it) }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        message?.dataOfMap?.let { PushNotifications.show(this, it) }
    }
}
