/*
 * Runs the child's signed-in device in Robolectric with a real WorkManagerImpl whose clock follows
 * SystemClock.uptimeMillis, so idling the main looper moves scheduled work forward. The
 * controller's state callback ties the pieces together: Authenticated registers the push token and
 * schedules background delivery, while SignedOut unregisters it and cancels delivery. Task sync
 * goes to TaskSyncScheduler through refreshScheduler. Tests create the parent and tasks straight
 * on the server through AuthApi, then use pass() to wait until WorkInfo states, posted
 * notifications or server-side tokens match. init must make the network look online and install
 * the WorkManager delegate before anything schedules, and tearDown closes WorkManager before the
 * registrar, controller, Room and server.
 */
package ru.dratador.app.push

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import backend.BackendStandIn
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.dratador.app.ok
import ru.dratador.app.auth.AuthApi
import ru.dratador.app.auth.AuthSession
import ru.dratador.app.auth.EmailVerification
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.SessionController
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.SessionStore
import ru.dratador.app.auth.TaskDraftRequest
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.tasks.RoomOfflineDataSource
import ru.dratador.app.tasks.TaskSyncScheduler
import ru.dratador.app.tasks.WorkspaceRepository

/**
 * The child's device wired as MainActivity wires it (controller, push registrar, schedulers), with
 * WorkManager running the workers against the backend stand-in. Time passes on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
class SignedInDeviceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn.start(0)
    private val api = AuthApi()
    private val cache = RoomOfflineDataSource.open(context)
    /**
     * registrar is declared before controller, but its lambda reads controller only when a token
     * is sent, which happens after construction.
     */
    private val registrar = PushTokenRegistrar { provider, token -> controller.registerPushToken(provider.name, token) }
    private val delivery = BackgroundDeliveryScheduler(context)
    /**
     * The callback runs on each state change; states other than Authenticated and SignedOut do
     * nothing.
     */
    private val controller: SessionController = SessionController.create(
        client = api,
        store = SessionStore(context),
        workspaceRepository = WorkspaceRepository(api, cache),
        refreshScheduler = TaskSyncScheduler(context)::schedule,
        onSessionState = { state ->
            when (state) {
                is SessionState.Authenticated -> { registrar.authenticated(); delivery.schedule() }
                is SessionState.SignedOut -> { registrar.signedOut(); delivery.cancel() }
                else -> Unit
            }
        },
    ) {}
    /**
     * Assigned in init after the delegate is set, so getInstance returns this test's instance.
     */
    private val work: WorkManager

    init {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets INTERNET and VALIDATED so the device looks online to code that
        // checks these capabilities.
        val online = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(online).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // WorkManager as the app starts it, with the clock Robolectric moves; one per test.
        val configuration = Configuration.Builder().setDefaultProcessName(context.packageName)
            .setClock { 1_700_000_000_000 + SystemClock.uptimeMillis() }.build()
        // setDelegate replaces whatever instance an earlier test left, giving one WorkManager per
        // test whose clock adds uptime to a fixed base.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration))
        work = WorkManager.getInstance(context)
        // Installed before any sign-in so token updates reach the registrar from the start.
        PushRuntime.install(registrar)
        PushNotifications.createChannel(context)
    }

    @After
    fun tearDown() {
        (work as WorkManagerImpl).close()
        PushRuntime.uninstall(registrar)
        controller.close()
        cache.close()
        server.stop()
    }

    /** Lets time pass on the device's clock, in steps the scheduler keeps up with, until [done]. */
    private fun pass(shown: () -> Any = { "" }, done: () -> Boolean) {
        // The 30 s limit is wall time, while each round idles 5 s of device time, so one call can
        // cover roughly 3,000 rounds, about 15,000 s on the device.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "it didn't come round: ${shown()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // The short real sleep gives WorkManager's background threads time to finish what the
            // idled looper released.
            Thread.sleep(10)
        }
    }

    /** Waits for a run of the unique work [name] (there may be finished ones before it) to be in [state]. */
    private fun pass(name: String, state: WorkInfo.State, retried: Boolean = false) {
        val runs = { work.getWorkInfosForUniqueWork(name).get() }
        // Unique work keeps finished runs in its history, so any run in the state counts; retried
        // also requires runAttemptCount > 0, which tells a retry waiting in ENQUEUED from a fresh
        // enqueue.
        pass(runs) { runs().any { it.state == state && (!retried || it.runAttemptCount > 0) } }
    }

    /** Lets the periodic check come round once. */
    private fun nextPeriodicCheck() {
        val periodic = { work.getWorkInfosForUniqueWork(BackgroundDeliveryScheduler.UNIQUE_NAME).get().single() }
        // The periodic work has one WorkInfo, so a changed nextScheduleTimeMillis while ENQUEUED
        // means a run has finished and the next one is planned.
        val scheduled = periodic().nextScheduleTimeMillis
        pass(periodic) { periodic().let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis != scheduled } }
    }

    /** A parent signed up on another phone, and this phone's child joined by the parent's invite. */
    private fun family(): Pair<AuthSession, String> {
        val base = server.baseUrl()
        // The parent signs up straight on the server: the code is read from the server,
        // verification of a new address returns RegistrationRequired, and completeParent gives the
        // parent's session.
        val challenge = api.startEmail(base, "mama@example.com", "Телефон")
        val code = server.lastEmailCode("mama@example.com")
        val registration = api.verifyEmail(base, challenge.id, code, "", "Телефон") as EmailVerification.RegistrationRequired
        val parent = api.completeParent(base, registration.registrationToken, "Мама", "Телефон", "k-parent")
        val invite = api.createInvite(base, parent.access.token, "Маша", "k-invite")
        // Only the child joins through the controller, which fires the Authenticated callback on
        // this device.
        ok<Unit> { controller.joinChild(base, invite.code, "girl", "Планшет", it) }
        return parent to (controller.state as SessionState.Authenticated).identity.user.id
    }

    private fun task(parent: AuthSession, childId: String, title: String): RemoteTask =
        api.createTask(server.baseUrl(), parent.access.token, TaskDraftRequest(childId, title), "k-$title")

    @Test
    fun deliveryWorkerAnnouncesEachNewNotificationOnceWhileSignedIn() {
        val (parent, childId) = family()
        val posted = { shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications }
        task(parent, childId, "Полить цветы")
        // The first run after sign-in posts one notification for the task already there.
        pass(BackgroundDeliveryScheduler.FIRST_RUN_NAME, WorkInfo.State.SUCCEEDED)
        assertEquals(listOf("Новое задание"), posted().map { shadowOf(it).contentTitle })

        // A backlog: three singles and one summary for the rest; the next check repeats nothing.
        (1..4).forEach { task(parent, childId, "Задание $it") }
        nextPeriodicCheck()
        nextPeriodicCheck()
        // 5 = 1 from before + 3 singles + 1 summary for the fourth; the second check posts nothing
        // new.
        assertEquals(5, posted().size)
        assertEquals(1, posted().count { shadowOf(it).contentText == "Ещё новых событий: 1" })

        // The stand-in down: the check is retried; the session revoked: it fails. A first run still in flight
        // (a periodic check's refresh queues one) may already be past the stand-in, so all of them end first.
        val firstRuns = { work.getWorkInfosForUniqueWork(BackgroundDeliveryScheduler.FIRST_RUN_NAME).get() }
        pass(firstRuns) { firstRuns().all { it.state.isFinished } }
        // With the server down, the newly scheduled first run cannot connect and is retried, which
        // shows as ENQUEUED with an attempt already made.
        server.stop()
        delivery.schedule()
        pass(BackgroundDeliveryScheduler.FIRST_RUN_NAME, WorkInfo.State.ENQUEUED, retried = true)
        server.restart()
        // Revoking the stored refresh token on the server makes the retried run fail for good
        // rather than retry again.
        api.logout(server.baseUrl(), SessionStore(context).load()!!.refreshToken)
        pass(BackgroundDeliveryScheduler.FIRST_RUN_NAME, WorkInfo.State.FAILED)

        controller.logout()
        // logout leads to SignedOut, whose callback cancels the periodic delivery work.
        pass(BackgroundDeliveryScheduler.UNIQUE_NAME, WorkInfo.State.CANCELLED)
    }

    @Test
    fun aBackgroundAnnouncementCarriesTheEventsPayload() {
        val (parent, childId) = family()
        // The test schedules nothing here; the delivery scheduled at sign-in picks up the gift.
        api.giftChild(server.baseUrl(), parent.access.token, childId, "COMMON", "Молодец")
        val posted = { shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications }
        pass(posted) { posted().isNotEmpty() }
        // The gift's chest is named in its payload only, and the tap goes to it.
        assertEquals(PushRoute.CHESTS, PushNotifications.route(shadowOf(posted().single().contentIntent).savedIntent))
    }

    @Test
    fun queuedAcceptAndSubmitReachTheStandInThroughTheSyncWorker() {
        val (parent, childId) = family()
        val task = task(parent, childId, "Вынести мусор")
        ok<WorkspaceData> { controller.loadWorkspace(it) }
        server.stop()
        // With the server stopped, accept and submit still return their new statuses from local
        // state, and the sync work is left to retry.
        assertEquals("ACCEPTED", ok<RemoteTask> { controller.acceptTask(task.id, it) }.status)
        assertEquals("SUBMITTED", ok<RemoteTask> { controller.submitTask(task.id, "Готово", it) }.status)
        pass(TaskSyncScheduler.UNIQUE_NAME, WorkInfo.State.ENQUEUED, retried = true)
        server.restart()
        // After the restart the retried sync succeeds, and the server holds the submission with
        // its comment.
        pass(TaskSyncScheduler.UNIQUE_NAME, WorkInfo.State.SUCCEEDED)
        val synced = api.tasks(server.baseUrl(), parent.access.token).single()
        assertEquals("SUBMITTED" to "Готово", synced.status to synced.submissionComment)
    }

    @Test
    fun thePushTokenIsRegisteredWhileSignedIn() {
        // The token is known before sign-in and is sent once Authenticated calls
        // registrar.authenticated.
        PushRuntime.update(PushProvider.FCM, "token-1")
        val (_, childId) = family()
        pass { server.pushTokens(childId) == listOf("FCM:token-1") }
        // A new token replaces the registered one rather than adding a second.
        Robolectric.setupService(FirebaseAppMessagingService::class.java).onNewToken("token-2")
        pass { server.pushTokens(childId) == listOf("FCM:token-2") }
        controller.logout()
        pass { controller.state == SessionState.SignedOut }
        // After SignedOut the server lists no tokens for the child.
        assertEquals(emptyList<String>(), server.pushTokens(childId))
    }

    @Test
    fun theLiveStreamBringsEachNotificationAsItHappens() {
        val (parent, childId) = family()
        val events = LinkedBlockingQueue<String>()
        val opened = CountDownLatch(1)
        val listening = AtomicBoolean(true)
        // The stream runs on a daemon thread so the test thread stays free; it keeps going while
        // listening is true and calls the third callback once it is open.
        thread(isDaemon = true) {
            controller.collectNotifications(listening::get, { events += it.kind + ":" + it.taskId }, { opened.countDown() })
        }
        // The task is created only after the stream is open, so its event can't be missed.
        assertTrue(opened.await(10, TimeUnit.SECONDS))
        val task = task(parent, childId, "Почитать")
        assertEquals("TASK_NEW:${task.id}", events.poll(10, TimeUnit.SECONDS))
        listening.set(false)
        task(parent, childId, "Погулять")
        // Once listening is false, a new task brings no event within a second.
        assertEquals(null, events.poll(1, TimeUnit.SECONDS))
    }
}
