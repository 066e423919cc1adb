/*
 * Runs photo uploads end to end against a local test server started for each test instance. A
 * parent registers, a child joins by invite, and the parent creates a task that needs a photo,
 * which the child accepts. The prepare helper copies picked content into the media-queue
 * directory, records it in the Room queue, and only after that schedules the unique upload work.
 * The test then runs MediaUploadWorker itself, expects the queued row to be READY, has the child
 * submit the uploaded remote id, and reads the same bytes back as the parent. Every controller is
 * kept in controllers so tearDown can close it, along with Room and the server.
 */
package ru.dratador.app.media

import android.net.Uri
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import backend.BackendStandIn
import java.io.File
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.dratador.app.ok
import ru.dratador.app.auth.AuthApi
import ru.dratador.app.auth.FamilyReward
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.RemoteMedia
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.RewardDraft
import ru.dratador.app.auth.SessionController
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.SessionStorage
import ru.dratador.app.auth.SessionStore
import ru.dratador.app.auth.StoredSession
import ru.dratador.app.auth.TaskDraftRequest
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.tasks.QueuedMedia
import ru.dratador.app.tasks.RoomOfflineDataSource

/** Task proof and reward photos against the backend stand-in; the child's session is the device's. */
@RunWith(RobolectricTestRunner::class)
class MediaUploadTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A fresh server is started for each test instance, and every URL used later is taken from
     * baseUrl().
     */
    private val server = BackendStandIn.start(0)
    private val offline = RoomOfflineDataSource.open(context)
    private val controllers = mutableListOf<SessionController>()
    /**
     * Each byte is its index truncated to a byte (index 200 gives -56), so a reordered or cut-off
     * upload fails assertArrayEquals.
     */
    private val bytes = ByteArray(3_000) { it.toByte() }

    @After
    fun tearDown() {
        // Controllers are closed before the Room source and the server stop.
        controllers.forEach { it.close() }
        offline.close()
        server.stop()
    }

    private fun controller(store: SessionStorage) =
        SessionController.create(client = AuthApi(), store = store) {}.also { controllers += it }

    private fun parent(): SessionController = controller(MemoryStore()).also { parent ->
        parent.registerParent(server.baseUrl(), "mama@example.com", "password1", "Мама", "Семья", "Телефон")
        // registerParent returns before the session is ready, so this loop polls every 10 ms and
        // fails with the last state if the session is not Authenticated within 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (parent.state !is SessionState.Authenticated) {
            check(System.currentTimeMillis() < end) { "state stayed ${parent.state}" }
            Thread.sleep(10)
        }
    }

    /** Room refuses the main thread, so the queue is used off it, as MainActivity does. */
    private fun <T> offMain(work: () -> T): T {
        var result: Result<T>? = null
        // join() makes the caller wait and makes result visible to it; runCatching keeps an
        // exception from dying on the thread, and getOrThrow rethrows it here.
        thread { result = runCatching(work) }.join()
        return result!!.getOrThrow()
    }

    /** MainActivity's prepare action: queue only a prepared item, and schedule only then. */
    private fun prepare(taskId: String, uri: Uri, kind: String) = offMain {
        // runCatching turns unreadable content into a failed Result, enqueueMedia runs only after
        // prepare succeeds, and result.get() waits until the unique work is recorded so
        // scheduled() sees it.
        runCatching { MediaPreparation.prepare(context, taskId, uri, kind).also(offline::enqueueMedia) }
            .also { if (it.isSuccess) MediaUploadScheduler(context).schedule().result.get() }
    }

    private fun queued(taskId: String) = offMain { offline.media(taskId) }

    /**
     * Lists every WorkInfo under the unique upload name: 0 is expected after a failed prepare and
     * 1 after a good one.
     */
    private fun scheduled() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(MediaUploadScheduler.UNIQUE_NAME).get()

    /** Runs the upload worker off the main thread, as WorkManager would. */
    private fun runUploadWorker(): ListenableWorker.Result {
        // Built by reflection through the single public constructor (single() throws if there is
        // more than one), with a random id, empty input, no tags, default extras, two zeros and
        // six nulls.
        val parameters = WorkerParameters::class.java.constructors.single().newInstance(
            UUID.randomUUID(), Data.EMPTY, emptyList<String>(), WorkerParameters.RuntimeExtras(), 0, 0,
            null, null, null, null, null, null,
        ) as WorkerParameters
        return offMain { MediaUploadWorker(context, parameters).doWork() }
    }

    @Test
    fun aPickedPhotoIsUploadedByTheWorkerAndProvesTheTask() {
        // WorkManager only records the work here; the test runs the worker itself.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setExecutor {}.build())
        val parent = parent()
        val invite = ok<Invite> { parent.createInvite("Маша", it) }
        // Only the child uses the context-backed SessionStore; the parent's MemoryStore keeps its
        // session off the device's storage.
        val child = controller(SessionStore(context))
        ok<Unit> { child.joinChild(server.baseUrl(), invite.code, "girl", "Планшет", it) }
        // joinChild has completed by now, so the cast is expected to hold; a ClassCastException
        // here means the join left some other state.
        val childId = (child.state as SessionState.Authenticated).identity.user.id
        val task = ok<RemoteTask> { parent.createTask(TaskDraftRequest(childId, "Убрать комнату", requirePhoto = true), it) }
        ok<RemoteTask> { child.acceptTask(task.id, it) }
        // Where prepare puts its copies: it must be empty after the failed prepare and be the
        // parent of the queued file after the good one.
        val queueDir = File(context.filesDir, "media-queue")

        // Content that can't be read is not queued, leaves no file and schedules nothing.
        assertTrue(prepare(task.id, Uri.fromFile(File(context.cacheDir, "gone.jpg")), "PHOTO").isFailure)
        assertEquals(emptyList<QueuedMedia>(), queued(task.id))
        // listFiles returns null if the directory was never created, so orEmpty counts that case
        // as zero files.
        assertEquals(0, queueDir.listFiles().orEmpty().size)
        assertEquals(0, scheduled().size)

        // A real file in the cache directory gives prepare readable content through a file Uri.
        val picked = File(context.cacheDir, "proof.jpg").apply { writeBytes(bytes) }
        val item = prepare(task.id, Uri.fromFile(picked), "PHOTO").getOrThrow()
        // The queued item points at a copy in media-queue, not at the picked file.
        assertEquals(queueDir, File(item.path).parentFile)
        assertEquals(listOf(item), queued(task.id))
        assertEquals(1, scheduled().size)

        // On success the row stays in the queue as READY with its remoteId, and that id is
        // submitted next.
        assertEquals(ListenableWorker.Result.success(), runUploadWorker())
        val uploaded = queued(task.id).single()
        assertEquals("READY", uploaded.status)
        // The worker leaves the submission to the UI, which sends the uploaded ids.
        assertEquals("SUBMITTED", ok<RemoteTask> { child.submitTaskWithMedia(task.id, "Готово", listOf(uploaded.remoteId), it) }.status)
        // The parent sees the same media id, and its viewUrl serves all 3,000 bytes, read with a
        // plain URL request.
        val shown = ok<List<RemoteMedia>> { parent.taskMedia(task.id, it) }.single()
        assertEquals(uploaded.remoteId, shown.id)
        assertArrayEquals(bytes, URL(shown.viewUrl).readBytes())
    }

    @Test
    fun aRewardPhotoReachesTheReward() {
        val parent = parent()
        val reward = ok<FamilyReward> { parent.saveReward("", RewardDraft(title = "Кино", priceCrystals = 30), it) }
        // The size is declared up front, and the lambda opens a new stream over the same bytes
        // each time it is called.
        val media = ok<RemoteMedia> { parent.uploadRewardPhoto(reward.id, "image/png", bytes.size.toLong(), { bytes.inputStream() }, it) }
        assertEquals("READY", media.status)
        // The workspace lists the one reward, and its imageUrl must serve the uploaded bytes.
        val shown = ok<WorkspaceData> { parent.loadWorkspace(it) }.rewards.single()
        assertArrayEquals(bytes, URL(shown.imageUrl).readBytes())
    }

    private class MemoryStore : SessionStorage {
        @Volatile private var session: StoredSession? = null
        override fun load() = session
        override fun save(session: StoredSession) { this.session = session }
        override fun clear() { session = null }
    }
}
