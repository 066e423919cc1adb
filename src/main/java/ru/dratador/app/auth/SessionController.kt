/*
 * Owns the app's sign-in session: it restores, creates, refreshes and ends sessions, publishes
 * each change as a SessionState, and runs authenticated family and task requests against the
 * stored server. Network and storage steps are submitted to one executor, but the sign-in checks
 * for the workspace calls read the last emitted state on the calling thread. emit is the only path
 * that changes state: it sets state, then informs onSessionState and the listener, which create()
 * and observe() route to the main thread. Transient failures keep a retryAction for retry() to
 * replay. close() drops it, stops following LiveSession refreshes and shuts down an
 * ExecutorService executor.
 */
package ru.dratador.app.auth

import android.os.Handler
import android.os.Looper

import java.io.Closeable
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import ru.dratador.app.tasks.WorkspaceRepository

/**
 * By default the executor is single-threaded, so background steps run in submission order. When
 * workspaceRepository is given, it serves workspace loads and task accepts and submits before the
 * client does. scheduleSync is called after such a write if the repository still reports pending
 * work.
 */
class SessionController(
    private val api: AuthClient,
    private val store: SessionStorage,
    private val executor: Executor = Executors.newSingleThreadExecutor(),
    onState: (SessionState) -> Unit = {},
    private val workspaceRepository: WorkspaceRepository? = null,
    private val scheduleSync: () -> Unit = {},
    private val onSessionState: (SessionState) -> Unit = {},
) : Closeable {
    // Replay closure for the latest retryable operation, written from both the calling thread and
    // the worker; null makes retry() a no-op. It is cleared on success, on a final rejection, on
    // sign-out and in close().
    @Volatile
    private var retryAction: (() -> Unit)? = null

    // Last value passed to emit; it is volatile because the worker writes it while callers read it
    // to gate requests. It stays Loading until restore() or a sign-in emits.
    @Volatile
    var state: SessionState = SessionState.Loading
        private set
    /** The single state listener; the UI may set or clear it directly. */
    @Volatile
    var listener: ((SessionState) -> Unit)? = onState
    // Kept as one reference, so init and close() hand LiveSession the same function object.
    private val adoptRefreshed: (AuthSession) -> Unit = ::adopt

    init {
        // Follow sessions refreshed elsewhere in the process.
        LiveSession.listen(adoptRefreshed)
    }

    // Set by create(), whose listeners run on the main thread; observe() keeps that.
    private var mainThread: Handler? = null

    // Replaces the listener. If the controller came from create(), each later state is posted to
    // the main looper. The current state is delivered at once and directly on the calling thread,
    // so the observer sees a value even if nothing is emitted afterwards.
    fun observe(onState: (SessionState) -> Unit) {
        val main = mainThread
        listener = if (main == null) onState else { value -> main.post { onState(value) } }
        onState(state)
    }

    /** Detaches the listener; states emitted afterwards reach no observer. */
    fun unsubscribe() {
        listener = null
    }

    // Exchanges the stored refresh token for a fresh session. Loading is emitted on the calling
    // thread before the background step runs. With no stored session the result is SignedOut; on
    // success the new refresh token is saved and Authenticated follows. A 401 or invalid_session
    // clears storage and gives SignedOut. Any other failure gives Retryable, and retryAction still
    // points at restore, so retry() reruns it.
    fun restore() {
        retryAction = ::restore
        emit(SessionState.Loading)
        submit {
            val stored = store.load() ?: return@submit run {
                retryAction = null
                emit(SessionState.SignedOut)
            }
            try {
                val auth = api.refresh(stored.baseUrl, stored.refreshToken)
                // The refresh response carries its own refresh token, which replaces the stored
                // one under the same base URL before Authenticated is published.
                store.save(StoredSession(stored.baseUrl, auth.refreshToken))
                retryAction = null
                emit(SessionState.Authenticated(auth.identity, auth.access))
            } catch (problem: ApiException) {
                // Only these two cases count as a dead session. For example, a 500 or a 429 keeps
                // the stored token and leaves restore retryable.
                if (problem.status == 401 || problem.code == "invalid_session") {
                    store.clear()
                    retryAction = null
                    emit(SessionState.SignedOut)
                } else {
                    emit(SessionState.Retryable(problem.message ?: "Request failed"))
                }
            } catch (problem: Exception) {
                emit(SessionState.Retryable(problem.message ?: "Network error"))
            }
        }
    }

    // retryAction is dropped at once on the calling thread. The session is read before
    // store.clear(), so the server logout can still use its refresh token. SignedOut is emitted
    // whether or not either server call succeeds.
    fun logout() {
        retryAction = null
        submit {
            // Detach this device's push token while the access token is still
            // valid; best-effort, a failure must not block sign-out.
            val stored = store.load()
            // state is read on the worker. Without an Authenticated state there is no access
            // token, so no push request is made.
            val authenticated = state as? SessionState.Authenticated
            if (stored != null && authenticated != null) {
                try {
                    (api as? PushClient)?.clearPushToken(stored.baseUrl, authenticated.access.token)
                } catch (_: Exception) {
                }
            }
            // Cleared before the remote logout, so the local sign-out holds even if that call
            // throws or never returns.
            store.clear()
            // Logout without a session is a coherent local sign-out state.
            stored?.let {
                try {
                    api.logout(it.baseUrl, it.refreshToken)
                } catch (_: Exception) {
                }
            }
            emit(SessionState.SignedOut)
        }
    }

    /** Drops the stored session without contacting the server, then leaves
     * the user signed out. */
    fun abandonSession() {
        // Cleared on the calling thread, so retry() cannot revive an operation while the clear is
        // still queued.
        retryAction = null
        submit {
            store.clear()
            emit(SessionState.SignedOut)
        }
    }

    /**
     * The idempotency key is fixed per call, so a retry replays the same registration.
     */
    fun registerParent(
        baseUrl: String,
        email: String,
        password: String,
        parentName: String,
        familyName: String,
        deviceName: String,
    ) {
        val key = UUID.randomUUID().toString()
        // authenticate wraps the request in a replayable action; runAuthentication decides how
        // each error maps to a state.
        authenticate(baseUrl) {
            api.registerParent(baseUrl, email, password, parentName, familyName, deviceName, key)
        }
    }

    // No idempotency key here: a retry simply sends the same credentials again.
    fun loginParent(baseUrl: String, email: String, password: String, deviceName: String) {
        authenticate(baseUrl, request = {
            api.loginParent(baseUrl, email, password, deviceName)
        })
    }

    // Invite-code join with name and PIN. As in registerParent, the key is fixed for this call, so
    // retry() reuses it.
    fun joinChild(baseUrl: String, code: String, name: String, pin: String, deviceName: String) {
        val key = UUID.randomUUID().toString()
        authenticate(baseUrl) {
            api.joinChild(baseUrl, code, name, pin, deviceName, key)
        }
    }

    /**
     * Child sign-in by family id instead of an invite code.
     */
    fun loginChild(
        baseUrl: String,
        familyId: String,
        name: String,
        pin: String,
        deviceName: String,
    ) {
        authenticate(baseUrl) {
            api.loginChild(baseUrl, familyId, name, pin, deviceName)
        }
    }

    /** Starts an email challenge for unauthenticated login/registration. */
    fun startEmail(
        baseUrl: String,
        email: String,
        deviceName: String,
        onResult: (Result<EmailChallenge>) -> Unit,
    ) = backgroundRequest(onResult) { api.startEmail(baseUrl, email, deviceName) }

    // RegistrationRequired is returned to the caller unchanged. SessionReady has its session
    // stored and published through acceptSession before success is reported.
    fun verifyEmail(
        baseUrl: String,
        challengeId: String,
        code: String,
        linkToken: String,
        deviceName: String,
        onResult: (Result<EmailVerification>) -> Unit,
    ) = backgroundRequest(onResult) {
        when (val outcome = api.verifyEmail(baseUrl, challengeId, code, linkToken, deviceName)) {
            is EmailVerification.RegistrationRequired -> outcome
            is EmailVerification.SessionReady -> {
                // checkNotNull throws IllegalStateException, which runCatching in
                // backgroundRequest turns into a failed Result; nothing is stored in that case.
                acceptSession(baseUrl, checkNotNull(outcome.session) { "Сервер не вернул сессию" })
                // The session itself is not handed back to the caller.
                EmailVerification.SessionReady()
            }
        }
    }

    // The key is created once per call. The returned session goes through acceptSession before
    // onResult gets success. No Authenticating state is emitted and no retryAction is recorded;
    // errors arrive only through onResult.
    fun completeParent(
        baseUrl: String,
        registrationToken: String,
        parentName: String,
        deviceName: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        val key = UUID.randomUUID().toString()
        backgroundRequest(onResult) {
            acceptSession(baseUrl, api.completeParent(baseUrl, registrationToken, parentName, deviceName, key))
        }
    }

    // Fails at once, on the calling thread, unless the last state is Authenticated. The access
    // token is captured now, so a later refresh does not change the one sent. Unlike the other
    // overload, a failure changes no state and leaves nothing for retry().
    fun createInvite(childName: String, onResult: (Result<Invite>) -> Unit) {
        val authenticated = state as? SessionState.Authenticated
            ?: return onResult(Result.failure(IllegalStateException("Требуется вход")))
        val key = UUID.randomUUID().toString()
        backgroundRequest(onResult) {
            val stored = store.load() ?: throw IllegalStateException("Сессия не найдена")
            api.createInvite(stored.baseUrl, authenticated.access.token, childName, key)
        }
    }

    /** Creates an invite; a failed attempt stays available through [retry]. */
    fun createInvite(onResult: (Invite?) -> Unit) {
        // Returns without calling onResult when not signed in.
        val authenticated = state as? SessionState.Authenticated
            ?: return
        val key = UUID.randomUUID().toString()
        // lateinit lets the lambda refer to itself, so it can store itself as retryAction. Each
        // retry reuses the same key and the access token captured above.
        lateinit var action: () -> Unit
        action = {
            retryAction = action
            submit {
                try {
                    val stored = store.load() ?: throw IllegalStateException("Session missing")
                    val invite = api.createInvite(stored.baseUrl, authenticated.access.token, key)
                    retryAction = null
                    // Re-emits the Authenticated state captured at call time, which leaves any
                    // earlier Retryable state; a session refreshed meanwhile stays.
                    if (state !is SessionState.Authenticated) emit(authenticated)
                    onResult(invite)
                } catch (problem: Exception) {
                    // Any failure, including a missing stored session, becomes a Retryable state
                    // with retry still possible, and onResult gets null.
                    emit(SessionState.Retryable(problem.message ?: "Request failed"))
                    onResult(null)
                }
            }
        }
        action()
    }

    fun previewInvite(
        baseUrl: String,
        code: String,
        onResult: (Result<ChildInvitePreview>) -> Unit,
    ) = backgroundRequest(onResult) { api.previewInvite(baseUrl, code) }

    // Callback-style join: unlike the PIN overload it emits no Authenticating state and records no
    // retry action. Errors reach the caller only through onResult, and success goes through
    // acceptSession.
    fun joinChild(
        baseUrl: String,
        code: String,
        characterId: String,
        deviceName: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        val key = UUID.randomUUID().toString()
        backgroundRequest(onResult) {
            acceptSession(baseUrl, api.joinChild(baseUrl, code, characterId, deviceName, key))
        }
    }

    /** The child family this device remembers from its last child session. */
    fun knownChildFamilyId(): String = store.childFamilyId()

    /** Re-runs the last retryable operation; does nothing if there is none. */
    fun retry() {
        // Runs on the calling thread. Each stored action resubmits its work, so retry() returns
        // before the request runs.
        retryAction?.invoke()
    }

    /**
     * Hands a push token to the server for this session. Best-effort: any
     * failure (no session, no push support, request error) is swallowed.
     */
    fun registerPushToken(provider: String, token: String) {
        // The session and push support are checked on the caller; the stored base URL is read
        // later on the worker.
        val authenticated = state as? SessionState.Authenticated ?: return
        val push = api as? PushClient ?: return
        submit {
            val stored = store.load() ?: return@submit
            try {
                push.setPushToken(stored.baseUrl, authenticated.access.token, provider, token)
            } catch (_: Exception) {
            }
        }
    }

    // Works in two stages. The core workspace comes from workspaceRepository when one is set and
    // returns data, otherwise from four direct client reads; a failure there fails the Result. An
    // online core then gets seven extra reads inside one runCatching, so a single failing extra
    // read drops all seven and returns the core alone.
    fun loadWorkspace(onResult: (Result<WorkspaceData>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            val base = workspaceRepository?.load(stored, authenticated.access)
                ?: WorkspaceData(
                    tasks = client.tasks(stored.baseUrl, authenticated.access.token),
                    wallet = client.wallet(stored.baseUrl, authenticated.access.token),
                    progress = client.progress(stored.baseUrl, authenticated.access.token),
                    collection = client.collection(stored.baseUrl, authenticated.access.token),
                )
            // An offline result is returned as it is, without the extra network reads.
            if (base.offline) return@workspaceCall base
            // Best-effort extra reads: any failure keeps the workspace read above.
            runCatching {
                base.copy(
                    chests = client.chests(stored.baseUrl, authenticated.access.token),
                    achievements = client.achievements(stored.baseUrl, authenticated.access.token),
                    library = client.library(stored.baseUrl, authenticated.access.token),
                    boss = client.boss(stored.baseUrl, authenticated.access.token),
                    rewards = client.rewards(stored.baseUrl, authenticated.access.token),
                    redemptions = client.redemptions(stored.baseUrl, authenticated.access.token),
                    children = client.children(stored.baseUrl, authenticated.access.token),
                )
            }.getOrDefault(base)
        }

    fun buyChest(onResult: (Result<Chest>) -> Unit) = workspaceCall(onResult) { client, stored, authenticated ->
        client.buyChest(stored.baseUrl, authenticated.access.token)
    }

    fun setLibraryEnabled(enabled: Boolean, onResult: (Result<Boolean>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.setLibraryEnabled(stored.baseUrl, authenticated.access.token, enabled)
        }

    fun saveReward(id: String, draft: RewardDraft, onResult: (Result<FamilyReward>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.saveReward(stored.baseUrl, authenticated.access.token, id, draft)
        }

    fun redeemReward(id: String, onResult: (Result<RewardRedemption>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.redeemReward(stored.baseUrl, authenticated.access.token, id)
        }

    fun decideRedemption(id: String, fulfil: Boolean, comment: String, onResult: (Result<RewardRedemption>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.decideRedemption(stored.baseUrl, authenticated.access.token, id, fulfil, comment)
        }

    // Runs three steps on the worker. First the server creates a media record with a key fresh for
    // each call. The bytes are uploaded only while that record is PENDING, and then the upload is
    // marked complete.
    fun uploadRewardPhoto(
        rewardId: String,
        contentType: String,
        sizeBytes: Long,
        open: () -> InputStream,
        onResult: (Result<RemoteMedia>) -> Unit,
    ) = workspaceCall(onResult) { client, stored, authenticated ->
        val media = client.createRewardMedia(
            stored.baseUrl,
            authenticated.access.token,
            rewardId,
            contentType,
            sizeBytes,
            UUID.randomUUID().toString(),
        )
        val transport = api as? MediaClient ?: throw IllegalStateException("API медиа недоступно")
        // use closes the stream after the upload. For a non-PENDING record, open() is never called
        // and the record is completed directly.
        if (media.status == "PENDING") open().use { transport.uploadMedia(media, it) }
        transport.completeMedia(stored.baseUrl, authenticated.access.token, media.id)
    }

    fun loadStarterPack(onResult: (Result<List<LibraryQuest>>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.starterPack(stored.baseUrl, authenticated.access.token)
        }

    fun enableStarterPack(ids: List<String>, childId: String, onResult: (Result<List<RemoteTask>>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.enableStarterPack(stored.baseUrl, authenticated.access.token, ids, childId)
        }

    fun takeLibraryQuest(id: String, onResult: (Result<RemoteTask>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.takeLibraryQuest(stored.baseUrl, authenticated.access.token, id, UUID.randomUUID().toString())
        }

    fun openChest(id: String, onResult: (Result<Chest>) -> Unit) = workspaceCall(onResult) { client, stored, authenticated ->
        client.openChest(stored.baseUrl, authenticated.access.token, id)
    }

    fun giftChild(
        childId: String,
        kind: String,
        message: String,
        onResult: (Result<Chest>) -> Unit,
    ) = workspaceCall(onResult) { client, stored, authenticated ->
        client.giftChild(stored.baseUrl, authenticated.access.token, childId, kind, message)
    }

    fun setLook(look: RemoteLook, onResult: (Result<RemoteLook>) -> Unit) = workspaceCall(onResult) { client, stored, authenticated ->
        client.setLook(stored.baseUrl, authenticated.access.token, look)
    }

    fun purchaseCosmetic(id: String, onResult: (Result<RemoteCollection>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.purchaseCosmetic(stored.baseUrl, authenticated.access.token, id)
        }

    fun loadFamilySettings(onResult: (Result<FamilySettings>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.familySettings(stored.baseUrl, authenticated.access.token)
        }

    fun updateFamilySettings(settings: FamilySettings, onResult: (Result<FamilySettings>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.updateFamilySettings(stored.baseUrl, authenticated.access.token, settings)
        }

    fun deleteChild(childId: String, onResult: (Result<Unit>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.deleteChild(stored.baseUrl, authenticated.access.token, childId)
        }

    fun deleteFamily(confirmation: String, onResult: (Result<Unit>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.deleteFamily(stored.baseUrl, authenticated.access.token, confirmation)
        }

    fun notifications(onResult: (Result<List<AppNotification>>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.notifications(stored.baseUrl, authenticated.access.token)
        }

    fun markNotificationsSeen(ids: List<String>, onResult: (Result<Unit>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.markNotificationsSeen(stored.baseUrl, authenticated.access.token, ids)
        }

    fun notificationHistory(before: String, limit: Int, onResult: (Result<NotificationPage>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.notificationHistory(stored.baseUrl, authenticated.access.token, before, limit)
        }

    // Unlike the workspace calls, this runs on the calling thread and reads storage there too. It
    // returns without any callback when not signed in, when the API is not an AuthApi, or when no
    // session is stored. The access token captured here is the one given to the stream.
    fun collectNotifications(
        active: () -> Boolean,
        onEvent: (AppNotification) -> Unit,
        onReconnect: () -> Unit,
    ) {
        val authenticated = state as? SessionState.Authenticated ?: return
        val authApi = api as? AuthApi ?: return
        val stored = store.load() ?: return
        NotificationStream({ baseUrl, token ->
            authApi.openNotificationStream(baseUrl, token)
        }).collect(stored.baseUrl, authenticated.access.token, active, onEvent, onReconnect)
    }

    fun markNotificationsRead(ids: List<String>, all: Boolean, onResult: (Result<Unit>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.markNotificationsRead(stored.baseUrl, authenticated.access.token, ids, all)
        }

    fun createTask(draft: TaskDraftRequest, onResult: (Result<RemoteTask>) -> Unit) = workspaceCall(onResult) { client, stored, authenticated ->
        client.createTask(stored.baseUrl, authenticated.access.token, draft, UUID.randomUUID().toString())
    }

    // The key is created once per call and used by whichever path runs. The repository goes first,
    // and the client is used when the repository is absent or returns null. After either path,
    // scheduleSync runs if the repository reports pending work.
    fun acceptTask(id: String, onResult: (Result<RemoteTask>) -> Unit) = workspaceCall(onResult) { client, stored, authenticated ->
        val key = UUID.randomUUID().toString()
        val result = workspaceRepository?.accept(stored, authenticated.access, id, key)
            ?: client.acceptTask(stored.baseUrl, authenticated.access.token, id, key)
        if (workspaceRepository?.hasPending() == true) scheduleSync()
        result
    }

    // Same repository-first path and pending-sync check as acceptTask.
    fun submitTask(id: String, comment: String, onResult: (Result<RemoteTask>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            val key = UUID.randomUUID().toString()
            val result = workspaceRepository?.submit(stored, authenticated.access, id, comment, key)
                ?: client.submitTask(stored.baseUrl, authenticated.access.token, id, comment, key)
            if (workspaceRepository?.hasPending() == true) scheduleSync()
            result
        }

    /** Submits the task with uploaded media attached. Needs the API to be a
     * MediaClient, like the reward-photo upload. */
    fun submitTaskWithMedia(
        id: String,
        comment: String,
        mediaIds: List<String>,
        onResult: (Result<RemoteTask>) -> Unit,
    ) = workspaceCall(onResult) { _, stored, authenticated ->
        val transport = api as? MediaClient ?: throw IllegalStateException("API медиа недоступно")
        // Sent through the MediaClient transport, not the TaskClient, although workspaceCall still
        // requires the API to be a TaskClient before this runs.
        transport.submitTaskWithMedia(
            stored.baseUrl, authenticated.access.token, id, comment, mediaIds, UUID.randomUUID().toString(),
        )
    }

    fun taskMedia(id: String, onResult: (Result<List<RemoteMedia>>) -> Unit) =
        workspaceCall(onResult) { _, stored, authenticated ->
            val transport = api as? MediaClient ?: throw IllegalStateException("API медиа недоступно")
            transport.taskMedia(stored.baseUrl, authenticated.access.token, id)
        }

    // Each task decision makes a new key per call. Unlike the auth retries, a repeated call from
    // the UI is therefore a separate request.
    fun approveTask(id: String, onResult: (Result<RemoteTask>) -> Unit) = workspaceCall(onResult) { client, stored, authenticated ->
        client.approveTask(stored.baseUrl, authenticated.access.token, id, UUID.randomUUID().toString())
    }

    fun reviseTask(id: String, comment: String, onResult: (Result<RemoteTask>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.reviseTask(stored.baseUrl, authenticated.access.token, id, comment, UUID.randomUUID().toString())
        }

    fun declineTask(id: String, comment: String, onResult: (Result<RemoteTask>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.declineTask(stored.baseUrl, authenticated.access.token, id, comment, UUID.randomUUID().toString())
        }

    fun cancelTask(id: String, comment: String, onResult: (Result<RemoteTask>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.cancelTask(stored.baseUrl, authenticated.access.token, id, comment, UUID.randomUUID().toString())
        }

    /** Sets a new deadline for the task. */
    fun extendTask(id: String, deadlineAt: String, onResult: (Result<RemoteTask>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.extendTask(stored.baseUrl, authenticated.access.token, id, deadlineAt, UUID.randomUUID().toString())
        }

    fun requestWithdrawal(amountKopecks: Long, onResult: (Result<RemoteWithdrawal>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.requestWithdrawal(stored.baseUrl, authenticated.access.token, amountKopecks, UUID.randomUUID().toString())
        }

    /** Repairs the streak for the given date. */
    fun repairStreak(date: String, onResult: (Result<Progress>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.repairStreak(stored.baseUrl, authenticated.access.token, date)
        }

    fun completeWithdrawal(id: String, onResult: (Result<RemoteWithdrawal>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.completeWithdrawal(stored.baseUrl, authenticated.access.token, id, UUID.randomUUID().toString())
        }

    fun rejectWithdrawal(id: String, comment: String, onResult: (Result<RemoteWithdrawal>) -> Unit) =
        workspaceCall(onResult) { client, stored, authenticated ->
            client.rejectWithdrawal(stored.baseUrl, authenticated.access.token, id, comment, UUID.randomUUID().toString())
        }

    // shutdownNow interrupts queued and running work, and every later submit is dropped. An
    // Executor that is not an ExecutorService keeps running, and the listener is not cleared.
    override fun close() {
        retryAction = null
        LiveSession.forget(adoptRefreshed)
        (executor as? ExecutorService)?.shutdownNow()
    }

    /** Work submitted after the executor shut down is silently dropped. */
    private fun submit(work: () -> Unit) {
        // Dropped work never calls its callback, so an onResult passed to a workspace call after
        // close() is never invoked.
        try {
            executor.execute(work)
        } catch (_: RejectedExecutionException) {
        }
    }

    /** Installs a refreshed session only while the same account remains authenticated. */
    fun adopt(session: AuthSession) {
        // Ignored unless the state is Authenticated and the user id matches. For example, with
        // user A signed in, a refresh for A is emitted with the new identity and access. A refresh
        // for B, or any refresh while signed out or loading, changes nothing.
        val current = state as? SessionState.Authenticated ?: return
        if (current.identity.user.id != session.identity.user.id) return
        emit(SessionState.Authenticated(session.identity, session.access))
    }

    // Checks run on the calling thread: if the state is not Authenticated or the API is not a
    // TaskClient, onResult fails there at once. Otherwise the stored session is loaded on the
    // worker, and runCatching turns any exception from loading or the request into a failed
    // Result. The access token is the one captured at call time, not re-read on the worker.
    private fun <T> workspaceCall(
        onResult: (Result<T>) -> Unit,
        request: (TaskClient, StoredSession, SessionState.Authenticated) -> T,
    ) {
        val authenticated = state as? SessionState.Authenticated
            ?: return onResult(Result.failure(IllegalStateException("Требуется вход")))
        val client = api as? TaskClient
            ?: return onResult(Result.failure(IllegalStateException("API заданий недоступно")))
        submit {
            onResult(
                runCatching {
                    val stored = store.load() ?: throw IllegalStateException("Сессия не найдена")
                    request(client, stored, authenticated)
                },
            )
        }
    }

    // Makes no state check and no state change. Every outcome, exceptions included, reaches
    // onResult on the executor thread.
    private fun <T> backgroundRequest(onResult: (Result<T>) -> Unit, request: () -> T) {
        submit { onResult(runCatching(request)) }
    }

    /**
     * Sole acceptance point for a newly issued session: stores its refresh
     * token and publishes the authenticated state.
     */
    private fun acceptSession(baseUrl: String, session: AuthSession) {
        // Saved before emitting, so anything reacting to Authenticated finds the session already
        // stored.
        store.save(StoredSession(baseUrl, session.refreshToken))
        // A child session remembers its family on this device.
        if (session.identity.role == "child") store.rememberChildFamily(session.identity.family.id)
        // Ends any pending sign-in or restore retry once a session is live.
        retryAction = null
        emit(SessionState.Authenticated(session.identity, session.access))
    }

    // The self-referencing action lets runAuthentication store this very closure as retryAction.
    // retry() then re-runs the same request lambda with the same captured arguments and key.
    private fun authenticate(baseUrl: String, request: () -> AuthSession) {
        lateinit var action: () -> Unit
        action = { runAuthentication(baseUrl, request, action) }
        action()
    }

    /**
     * Runs one authentication attempt: records its replay action, publishes
     * [SessionState.Authenticating], then performs the request in the background.
     */
    private fun runAuthentication(baseUrl: String, request: () -> AuthSession, action: () -> Unit) {
        retryAction = action
        emit(SessionState.Authenticating)
        submit {
            try {
                acceptSession(baseUrl, request())
            } catch (problem: Exception) {
                // Client errors other than 429 are final. For example, a 400 with code
                // weak_password becomes AuthRejected with field password, and no retry is kept. A
                // 429, any 5xx, network errors and other exceptions become Retryable, with retry
                // still available.
                if (problem is ApiException && problem.status in 400..499 && problem.status != 429) {
                    retryAction = null
                    emit(SessionState.AuthRejected(problem.message ?: "Request rejected", registrationField(problem.code)))
                } else {
                    emit(SessionState.Retryable(problem.message ?: "Request failed"))
                }
            }
        }
    }

    // Called from both the calling thread (Loading, Authenticating) and the worker. state is
    // written first, then onSessionState is invoked directly and never posted.
    private fun emit(value: SessionState) {
        state = value
        onSessionState(value)
        // The listener may run on the worker thread; create() and observe() wrap it so it runs on
        // the main thread instead.
        listener?.invoke(value)
    }

    companion object {
        /**
         * Controller whose onState callbacks are posted to the main thread.
         */
        fun create(
            client: AuthClient,
            store: SessionStorage,
            workspaceRepository: WorkspaceRepository? = null,
            refreshScheduler: () -> Unit = {},
            onSessionState: (SessionState) -> Unit = {},
            onState: (SessionState) -> Unit,
        ): SessionController {
            // The initial listener and mainThread share this Handler, so states from emit reach
            // the main looper both before and after observe() replaces the listener. The default
            // executor is used.
            val main = Handler(Looper.getMainLooper())
            return SessionController(
                client,
                store,
                onState = { value -> main.post { onState(value) } },
                workspaceRepository = workspaceRepository,
                scheduleSync = refreshScheduler,
                onSessionState = onSessionState,
            ).also { it.mainThread = main }
        }
    }
}
