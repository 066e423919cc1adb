/*
 * Checks that data messages arriving through both the Firebase and the HMS messaging services
 * become notifications. Each lands on the expected channel, carries text built from its payload,
 * and has a tap intent aimed at MainActivity that PushNotifications.route maps back to a
 * PushRoute. The same test then saves IN_APP delivery for the family channel and shows that a
 * repeated job_id and a kind routed in-app post nothing. A second test checks choosePushProvider
 * on this machine and its preference for FCM when both services exist. It also checks that
 * PushRuntime.chose stores the choice where DeliveryEnvironment.read finds it.
 */
package ru.dratador.app.push

import android.app.NotificationManager
import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)

    @Test
    fun dataMessagesBecomeNotificationsThatRouteTheirTap() {
        // The channels must exist before any message is received.
        PushNotifications.createChannel(context)
        Robolectric.setupService(FirebaseAppMessagingService::class.java).onMessageReceived(
            com.google.firebase.messaging.RemoteMessage.Builder("app")
                .setData(mapOf("job_id" to "n1", "kind" to "TASK_APPROVED", "task_id" to "t1", "payload" to """{"xp":10}"""))
                .build(),
        )
        // The HMS service is kept because the later duplicate and in-app cases go through it.
        val hms = Robolectric.setupService(HuaweiAppMessagingService::class.java)
        hms.onMessageReceived(
            com.huawei.hms.push.RemoteMessage.Builder("app")
                .setData(mapOf("job_id" to "n2", "kind" to "CHEST_GRANTED", "payload" to """{"rarity":"RARE"}"""))
                .build(),
        )
        val posted = shadowOf(manager).allNotifications
        // The list follows posting order: TASK_APPROVED goes to the tasks channel and
        // CHEST_GRANTED to the rewards channel.
        assertEquals(listOf("quest_tasks_v1", "quest_rewards_v1"), posted.map { it.channelId })
        // The content text is built from the payload's xp value of 10.
        assertEquals("+10 XP", shadowOf(posted[0]).contentText)
        assertEquals("Редкий сундук", shadowOf(posted[1]).contentTitle)
        // savedIntent is the Intent each PendingIntent was made from, so its component and extras
        // can be checked.
        val taps = posted.map { shadowOf(it.contentIntent).savedIntent }
        assertEquals(listOf("ru.dratador.app.MainActivity"), taps.map { it.component?.className }.distinct())
        assertEquals(listOf(PushRoute.TASKS, PushRoute.CHESTS), taps.map { PushNotifications.route(it) })

        // The same event again, and a kind whose channel is routed in-app, post nothing.
        NotificationRoutingStore(context).save(NotificationRouting(family = NotificationDelivery.IN_APP))
        // job_id n2 was already shown, so this repeat is dropped.
        hms.onMessageReceived(com.huawei.hms.push.RemoteMessage.Builder("app").setData(mapOf("job_id" to "n2", "kind" to "CHEST_GRANTED")).build())
        hms.onMessageReceived(com.huawei.hms.push.RemoteMessage.Builder("app").setData(mapOf("job_id" to "n3", "kind" to "WITHDRAWAL_REQUESTED")).build())
        // Still 2, so neither of the last two messages posted anything.
        assertEquals(2, shadowOf(manager).allNotifications.size)
        // The app's plain launch intent maps to HOME.
        assertEquals(PushRoute.HOME, PushNotifications.route(context.packageManager.getLaunchIntentForPackage(context.packageName)))
        // notificationRoute picks a route from the kind and ids, and an unknown kind falls back to
        // NOTIFICATIONS.
        assertEquals(PushRoute.WITHDRAWALS, notificationRoute("WITHDRAWAL_COMPLETED", NotificationPayload(), "", "w1"))
        assertEquals(PushRoute.NOTIFICATIONS, notificationRoute("SOMETHING_NEW", NotificationPayload(), "", ""))
    }

    @Test
    fun withHuaweiServicesAndNoGoogleOnesThePushProviderIsHms() {
        // MainActivity's choice on this machine: no Google services, HMS Core (the stand-in) is there.
        val provider = choosePushProvider(
            hasGms = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS,
            hasHms = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) ==
                com.huawei.hms.api.ConnectionResult.SUCCESS,
        )
        PushRuntime.chose(provider)
        // Whatever chose received is read back through DeliveryEnvironment.
        assertEquals(PushProvider.HMS, DeliveryEnvironment.read(context).pushProvider)
        // With both services present, FCM wins; with neither, the result is NONE.
        assertEquals(PushProvider.FCM, choosePushProvider(hasGms = true, hasHms = true))
        assertEquals(PushProvider.NONE, choosePushProvider(hasGms = false, hasHms = false))
    }
}
