/*
 * Exercises SessionController together with AuthApi, WorkspaceRepository and the Room offline
 * cache against a local BackendStandIn. The tests cover sign-up and restore, a two-device family
 * earning and withdrawing, offline reads with queued writes, and token refresh. ok yields the
 * value a callback-taking call produces, while call yields a Result whose failure is inspected.
 * State changes arrive asynchronously, so awaitState polls while idling the main looper. Each
 * controller and cache built through controller() is closed in tearDown before the server stops.
 */
package ru.dratador.app.auth

import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import backend.BackendStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dratador.app.call
import ru.dratador.app.ok
import ru.dratador.app.tasks.RoomOfflineDataSource
import ru.dratador.app.tasks.TaskSyncWorker
import ru.dratador.app.tasks.WorkspaceRepository

/** The session and data layer wired as MainActivity wires it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn.start(0)
    private val api = AuthApi()
    private val controllers = mutableListOf<SessionController>()
    private val caches = mutableListOf<RoomOfflineDataSource>()

    @After
    fun tearDown() {
        controllers.forEach { it.close() }
        caches.forEach { it.close() }
        server.stop()
    }

    /** The device's own session lives in SessionStore and the file cache; the other side of a family in memory. */
    private fun controller(
        store: SessionStorage = SessionStore(context),
        cache: RoomOfflineDataSource = RoomOfflineDataSource.open(context),
        onSync: () -> Unit = {},
    ) = SessionController.create(
        client = api,
        store = store,
        workspaceRepository = WorkspaceRepository(api, cache),
        refreshScheduler = onSync,
    ) {}.also { controllers += it; caches += cache }

    /**
     * Polls the controller's state for up to 10 s, idling the main looper each round so posted
     * updates land. It returns the state that satisfied wanted, and on timeout it throws with the
     * last state in the message.
     */
    private fun awaitState(controller: SessionController, wanted: (SessionState) -> Boolean): SessionState {
        val end = System.currentTimeMillis() + 10_000
        while (!wanted(controller.state)) {
            check(System.currentTimeMillis() < end) { "state stayed ${controller.state}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return controller.state
    }

    private fun signUpParent(controller: SessionController, email: String): SessionState.Authenticated {
        // Signs up as the screens do: start a challenge for the address padded with spaces, read
        // the code the server recorded, verify it with an empty third argument, then finish
        // registration as Мама.
        val flow = SessionAuthFlowActions(controller, backendOrigin = server.baseUrl(), deviceIdentityProvider = DeviceIdentityProvider())
        val challenge = ok<EmailChallenge> { flow.startEmail(" $email ", it) }
        val code = server.lastEmailCode(email)
        val verified = ok<EmailVerification> { flow.verifyEmail(challenge.id, code, "", it) }
        // The cast expects a new address, for which verification answers RegistrationRequired; any
        // other answer makes the cast throw and fails the test.
        ok<Unit> { flow.completeParent((verified as EmailVerification.RegistrationRequired).registrationToken, "Мама", it) }
        return awaitState(controller) { it is SessionState.Authenticated } as SessionState.Authenticated
    }

    /** A parent (in memory) and a child on this device who joined by a named invite. */
    private fun family(onChildSync: () -> Unit = {}): Triple<SessionController, SessionController, String> {
        // The parent keeps its session and cache in memory so it shares neither with the child,
        // who uses this device's SessionStore and file cache.
        val parent = controller(MemoryStore(), RoomOfflineDataSource.inMemory(context))
        signUpParent(parent, "mama@example.com")
        val invite = ok<Invite> { parent.createInvite("Маша", it) }
        val child = controller(onSync = onChildSync)
        // Joins with hero girl and device name Планшет; the state is read straight after the
        // callback without awaiting, so Authenticated has to be set by then.
        ok<Unit> { child.joinChild(server.baseUrl(), invite.code, "girl", "Планшет", it) }
        val identity = (child.state as SessionState.Authenticated).identity
        assertEquals("child", identity.role)
        assertEquals(identity.family.id, child.knownChildFamilyId())
        assertEquals(listOf(FamilyChild(identity.user.id, "Маша")), ok<WorkspaceData> { parent.loadWorkspace(it) }.children)
        return Triple(parent, child, identity.user.id)
    }

    /**
     * Walks a task through creation, acceptance, submission with the comment Готово, and approval,
     * checking each status, and returns the approved task.
     */
    private fun earn(parent: SessionController, child: SessionController, draft: TaskDraftRequest): RemoteTask {
        val task = ok<RemoteTask> { parent.createTask(draft, it) }
        assertEquals(draft.childId, task.childId)
        assertEquals("ACCEPTED", ok<RemoteTask> { child.acceptTask(task.id, it) }.status)
        assertEquals("SUBMITTED", ok<RemoteTask> { child.submitTask(task.id, "Готово", it) }.status)
        return ok { parent.approveTask(task.id, it) }
    }

    /** Runs the sync worker off the main thread, as WorkManager would. */
    private fun runSyncWorker(): ListenableWorker.Result {
        // Calls the single WorkerParameters constructor by reflection with a random id, empty
        // input, no tags, default runtime extras, two zero ints and nulls for the rest.
        val parameters = WorkerParameters::class.java.constructors.single().newInstance(
            UUID.randomUUID(), Data.EMPTY, emptyList<String>(), WorkerParameters.RuntimeExtras(), 0, 0,
            null, null, null, null, null, null,
        ) as WorkerParameters
        var result: ListenableWorker.Result? = null
        // doWork runs on a fresh thread and join waits for it, so result is set before it is read.
        thread { result = TaskSyncWorker(context, parameters).doWork() }.join()
        return result!!
    }

    @Test
    fun signUpSurvivesARestartAndLogoutForgetsIt() {
        val first = controller()
        val signedUp = signUpParent(first, "mama@example.com")
        assertEquals("parent", signedUp.identity.role)
        assertEquals("mama@example.com", signedUp.identity.user.email)
        first.close()

        val again = controller()
        // An observer of a controller made by create() hears each state on the main thread.
        val threads = CopyOnWriteArrayList<Thread>()
        again.observe { threads += Thread.currentThread() }
        again.restore()
        val restored = awaitState(again) { it != SessionState.Loading } as SessionState.Authenticated
        shadowOf(Looper.getMainLooper()).idle()
        // Every callback the observer received, through the whole restore, ran on the main
        // looper's thread.
        assertEquals(setOf(Looper.getMainLooper().thread), threads.toSet())
        assertEquals(signedUp.identity, restored.identity)
        // The identity is the same but the access token differs, so restore obtained new access
        // instead of reusing the stored one.
        assertNotEquals(signedUp.access.token, restored.access.token)

        again.logout()
        awaitState(again) { it == SessionState.SignedOut }
        assertNull(SessionStore(context).load())
    }

    @Test
    fun aTaskGoesToTheChosenChildAndItsApprovalPaysTheWallet() {
        val (parent, child, childId) = family()
        // A second child, so the task has to name the chosen one.
        val brother = ok<Invite> { parent.createInvite("Петя", it) }
        // The brother joins through a throwaway in-memory controller, leaving the parent with two
        // children.
        ok<Unit> { controller(MemoryStore(), RoomOfflineDataSource.inMemory(context)).joinChild(server.baseUrl(), brother.code, "boy", "Телефон", it) }
        val draft = TaskDraftRequest(childId, "Убрать комнату", rewardKopecks = 5_000, requireComment = true)
        val approved = earn(parent, child, draft)
        assertEquals("APPROVED", approved.status)

        val workspace = ok<WorkspaceData> { child.loadWorkspace(it) }
        assertEquals(5_000L, workspace.wallet.balanceKopecks)
        assertEquals(approved.xp, workspace.progress.xp)
        assertEquals("Готово", workspace.tasks.single().submissionComment)
    }

    @Test
    fun aWithdrawalComesOffTheBalanceAndTheParentCompletesIt() {
        val (parent, child, childId) = family()
        earn(parent, child, TaskDraftRequest(childId, "Полить цветы", rewardKopecks = 10_000))

        // Requesting 4 000 of a 10 000 balance leaves 6 000 while the withdrawal is still PENDING,
        // so the amount is held from the moment of the request.
        val withdrawal = ok<RemoteWithdrawal> { child.requestWithdrawal(4_000, it) }
        assertEquals("PENDING", withdrawal.status)
        assertEquals(6_000L, ok<WorkspaceData> { child.loadWorkspace(it) }.wallet.balanceKopecks)
        assertEquals("COMPLETED", ok<RemoteWithdrawal> { parent.completeWithdrawal(withdrawal.id, it) }.status)
        // The balance is still 6 000, so 7 000 exceeds it and the server answers 409; call keeps
        // the failure as a Result instead of throwing.
        val tooMuch = call<RemoteWithdrawal> { child.requestWithdrawal(7_000, it) }.exceptionOrNull() as ApiException
        assertEquals(409, tooMuch.status)
    }

    @Test
    fun offlineTheCacheIsShownAndAnAcceptIsQueuedUntilTheSync() {
        val syncs = AtomicInteger()
        val (parent, child, childId) = family { syncs.incrementAndGet() }
        val task = ok<RemoteTask> { parent.createTask(TaskDraftRequest(childId, "Вынести мусор"), it) }
        assertFalse(ok<WorkspaceData> { child.loadWorkspace(it) }.offline)

        // With the server stopped, loadWorkspace falls back to the child's cache and marks the
        // result offline.
        server.stop()
        val cached = ok<WorkspaceData> { child.loadWorkspace(it) }
        assertTrue(cached.offline)
        assertEquals(listOf(task.id), cached.tasks.map { it.id })
        assertEquals("ACCEPTED", ok<RemoteTask> { child.acceptTask(task.id, it) }.status)
        // The offline accept reports ACCEPTED locally and schedules exactly one sync, and the task
        // stays in pendingTaskIds until it syncs.
        assertEquals(1, syncs.get())
        assertEquals(setOf(task.id), ok<WorkspaceData> { child.loadWorkspace(it) }.pendingTaskIds)
        // A gateway in the stand-in's place answers with an error page or no body: the cache again.
        for ((status, page) in listOf(502 to "<html>Bad Gateway</html>".toByteArray(), 503 to ByteArray(0))) {
            // A plain HttpServer binds the port the stopped server used, so the child's base URL
            // now reaches it.
            val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", server.port()), 0)
            gateway.createContext("/") { exchange ->
                exchange.sendResponseHeaders(status, if (page.isEmpty()) -1 else page.size.toLong())
                if (page.isNotEmpty()) exchange.responseBody.use { it.write(page) }
                exchange.close()
            }
            gateway.start()
            // Both a 502 with an HTML page and a 503 with no body are treated as offline and
            // served from the cache.
            assertTrue(ok<WorkspaceData> { child.loadWorkspace(it) }.offline)
            gateway.stop(0)
        }
        // A restore without network keeps the stored session and can be retried.
        child.restore()
        awaitState(child) { it is SessionState.Retryable }
        assertNotNull(SessionStore(context).load())

        server.restart()
        // The worker pushes the queued accept, so after retry pendingTaskIds is empty and the
        // parent sees ACCEPTED.
        assertEquals(ListenableWorker.Result.success(), runSyncWorker())
        child.retry()
        awaitState(child) { it is SessionState.Authenticated }
        val online = ok<WorkspaceData> { child.loadWorkspace(it) }
        assertFalse(online.offline)
        assertEquals(emptySet<String>(), online.pendingTaskIds)
        assertEquals("ACCEPTED", ok<WorkspaceData> { parent.loadWorkspace(it) }.tasks.single().status)
    }

    @Test
    fun expiredAccessIsRefreshedAndARejectedRefreshSignsOut() {
        val rejected = controller(MemoryStore(), RoomOfflineDataSource.inMemory(context))
        rejected.registerParent(server.baseUrl(), "papa@example.com", "short", "Папа", "Семья", "Телефон")
        // A password shorter than 8 characters ends in AuthRejected with this message and the
        // field password, not in Authenticated.
        assertEquals(SessionState.AuthRejected("Пароль должен быть не короче 8 символов", "password"), awaitState(rejected) { it != SessionState.Authenticating })

        // With a TTL of 0 every access token issued is already expired, so the next request gets
        // 401.
        server.setAccessTokenTtlSeconds(0)
        val parent = controller()
        signUpParent(parent, "mama@example.com")
        assertEquals(401, (call<WorkspaceData> { parent.loadWorkspace(it) }.exceptionOrNull() as ApiException).status)
        server.setAccessTokenTtlSeconds(3600)
        // The worker refreshes the stored session and the live controller adopts the new access.
        assertEquals(ListenableWorker.Result.success(), runSyncWorker())
        // A successful settings update shows that the live controller now holds working access,
        // the one the worker obtained.
        val settings = FamilySettings("Asia/Yekaterinburg", 21 * 60, 7 * 60)
        assertEquals(settings, ok<FamilySettings> { parent.updateFamilySettings(settings, it) })

        // Revoking the stored refresh token outside the controller makes the next restore fail
        // authentication, which signs out and clears the store.
        api.logout(server.baseUrl(), SessionStore(context).load()!!.refreshToken)
        parent.restore()
        awaitState(parent) { it == SessionState.SignedOut }
        assertNull(SessionStore(context).load())
    }

    /**
     * Session storage kept only in memory, so a second account on the device never touches
     * SessionStore.
     */
    private class MemoryStore : SessionStorage {
        @Volatile private var session: StoredSession? = null
        override fun load() = session
        override fun save(session: StoredSession) { this.session = session }
        override fun clear() { session = null }
    }
}
