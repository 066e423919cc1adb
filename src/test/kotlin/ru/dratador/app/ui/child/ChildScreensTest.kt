/*
 * Drives the child's screens in Robolectric against a local backend, one per test instance. Each
 * test first builds a family: a registered parent and a child joined by invite. It then seeds
 * tasks, earnings or clock shifts through the parent's controller, renders a screen from the
 * child's loaded workspace and checks its texts and tags. Taps are captured as ChildAction values
 * in sent, and dispatch then runs them through handleChildAction, blocking until the handler
 * reports a reloaded workspace or an error. family() must run first because it sets the lateinit
 * parent, child, childId and actions, and tearDown closes every controller made before the server
 * stops.
 */
package ru.dratador.app.ui.child

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import backend.BackendStandIn
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dratador.app.forgetFileProviderRoots
import ru.dratador.app.ok
import ru.dratador.app.AuthActions
import ru.dratador.app.DrataDorApp
import ru.dratador.app.MediaQueueActions
import ru.dratador.app.auth.AuthApi
import ru.dratador.app.auth.Chest
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.MediaDraft
import ru.dratador.app.auth.RemoteLook
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.SessionController
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.SessionStorage
import ru.dratador.app.auth.StoredSession
import ru.dratador.app.auth.TaskDraftRequest
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.media.MediaPreparation
import ru.dratador.app.tasks.QueuedMedia
import ru.dratador.app.ui.ComposeHarness
import ru.dratador.app.ui.avatar.WardrobeAction
import ru.dratador.app.ui.avatar.WardrobeScreen
import ru.dratador.app.ui.avatar.handleWardrobeAction
import ru.dratador.app.ui.avatar.wardrobeState
import ru.dratador.app.ui.design.AvatarLayer
import ru.dratador.app.ui.design.LocalReducedMotion
import ru.dratador.app.ui.design.cosmeticName

/** The child's screens built from what the backend stand-in returns, their actions run through the handlers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class ChildScreensTest {
    private val server = BackendStandIn.start(0)
    /**
     * Every controller created by controller(), closed in tearDown.
     */
    private val controllers = mutableListOf<SessionController>()
    private val ui = ComposeHarness()
    /**
     * Actions emitted by the rendered screens, in order; tests read it with single() or last(), so
     * a test relying on single() must trigger exactly one action.
     */
    private val sent = mutableListOf<ChildAction>()
    /**
     * Each look passed to setLook through actions, recorded before the controller call, so a test
     * can tell whether an equip reached the controller at all.
     */
    private val looks = mutableListOf<RemoteLook>()
    private lateinit var parent: SessionController
    private lateinit var child: SessionController
    private lateinit var childId: String
    /**
     * The child's callbacks wired to her controller; only setLook is wrapped, to record into
     * looks.
     */
    private lateinit var actions: AuthActions

    @After
    fun tearDown() {
        // Controllers are closed before the server they talk to is stopped.
        controllers.forEach { it.close() }
        server.stop()
        forgetFileProviderRoots()
    }

    /**
     * Each controller gets its own in-memory session store and is recorded for tearDown.
     */
    private fun controller() = SessionController.create(client = AuthApi(), store = MemoryStore()) {}.also { controllers += it }

    /**
     * Polls what every 10 ms and fails with "timed out" after 10 s; used for state changes that
     * arrive without an ok callback to block on.
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** A parent and a girl who joined by invite; [actions] are the child's, as the host builds them. */
    private fun family() {
        parent = controller()
        parent.registerParent(server.baseUrl(), "mama@example.com", "password1", "Мама", "Семья", "Телефон")
        // Registration finishes asynchronously, so the invite is created only once the parent is
        // Authenticated.
        await { parent.state is SessionState.Authenticated }
        val invite = ok<Invite> { parent.createInvite("Маша", it) }
        child = controller()
        // After joinChild answers, the child's state is cast to Authenticated directly; the cast
        // throws if joining left it in any other state.
        ok<Unit> { child.joinChild(server.baseUrl(), invite.code, "girl", "Планшет", it) }
        childId = (child.state as SessionState.Authenticated).identity.user.id
        actions = AuthActions(
            logout = child::logout,
            loadWorkspace = child::loadWorkspace,
            acceptTask = child::acceptTask,
            submitTask = child::submitTask,
            buyChest = child::buyChest,
            openChest = child::openChest,
            setLook = { look, done -> looks += look; child.setLook(look, done) },
            repairStreak = child::repairStreak,
        )
    }

    /**
     * Loads the child's workspace, blocking through ok until the callback answers.
     */
    private fun workspace() = ok<WorkspaceData> { child.loadWorkspace(it) }

    /** A task the child takes, hands in and the parent approves: xp/2 crystals. */
    private fun earn(title: String, difficulty: String): RemoteTask {
        val task = ok<RemoteTask> { parent.createTask(TaskDraftRequest(childId, title, difficulty = difficulty), it) }
        ok<RemoteTask> { child.acceptTask(task.id, it) }
        ok<RemoteTask> { child.submitTask(task.id, "Готово", it) }
        // Approval is what pays; the shop test expects 10 crystals after one normal task and 27
        // after a hard one is added, so a hard task pays 17.
        return ok { parent.approveTask(task.id, it) }
    }

    /** Runs [action] through the handler; the reloaded workspace, or null and the error. */
    private fun dispatch(
        action: ChildAction,
        workspace: WorkspaceData,
        media: MediaQueueActions = MediaQueueActions(),
        onChest: (Chest) -> Unit = {},
    ): Pair<WorkspaceData?, String?> {
        // The handler answers through one of two callbacks; the latch lets the test thread wait up
        // to 10 s for whichever comes.
        val done = CountDownLatch(1)
        var reloaded: WorkspaceData? = null
        var error: String? = null
        // Success stores the reloaded workspace and failure the message; either releases the
        // latch, so exactly one half of the returned pair is expected to be non-null.
        handleChildAction(action, actions, media, workspace, { reloaded = it; done.countDown() }, { error = it; done.countDown() }, onChest)
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS))
        return reloaded to error
    }

    /** The app's host as MainActivity sets it, signed in as the girl with [media] as her queue. */
    private fun app(media: MediaQueueActions) {
        // Renders the whole app root on the child's controller with the given media queue, then
        // waits for the home greeting before returning.
        ui.show { DrataDorApp(child, mediaQueue = media) }
        ui.until("no home") { "Привет, Маша!" in texts() }
    }

    /**
     * Renders only the home screen from the given workspace; its taps are appended to sent instead
     * of being run.
     */
    private fun home(workspace: WorkspaceData) = ui.show { ChildHomeScreen(childHomeModel(workspace, "Маша", childId), { sent += it }) }

    @Test
    fun theHomeListsQuestsAndTakingOrHandingInMovesThem() {
        family()
        // A paid task: 15 000 kopecks is shown as +150 ₽ next to the 20 XP.
        val room = ok<RemoteTask> { parent.createTask(TaskDraftRequest(childId, "Убрать комнату", rewardKopecks = 15_000), it) }
        // Requires a comment and is accepted at once, so the home shows one available and one
        // in-progress quest.
        val plants = ok<RemoteTask> { parent.createTask(TaskDraftRequest(childId, "Полить цветы", requireComment = true), it) }
        ok<RemoteTask> { child.acceptTask(plants.id, it) }
        var workspace = workspace()
        home(workspace)
        assertTrue("Привет, Маша!" in ui.texts())
        // A card's text joins its visible texts in order, so status, reward and buttons are
        // checked together; an available quest offers both take and decline.
        assertEquals("Убрать комнату Доступно +150 ₽ · 20 XP Взять Отказаться", ui.textOf("quest-card:${room.id}"))
        assertEquals("Полить цветы В работе +20 XP комментарий Отказаться", ui.textOf("quest-card:${plants.id}"))

        // The library's quests have take buttons too: this one is the room's.
        val take = ui.nodes().single { node ->
            node.config.getOrNull(SemanticsProperties.TestTag) == "quest-take" &&
                generateSequence(node) { it.parent }.any { it.config.getOrNull(SemanticsProperties.TestTag) == "quest-card:${room.id}" }
        }
        // Invoking the semantics click directly targets this one node among several carrying the
        // same tag.
        take.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(ChildAction.TakeTask(room.id), sent.single())
        // The handler accepts the task and returns the reloaded workspace, which the later steps
        // keep using.
        workspace = dispatch(sent.single(), workspace).first!!
        // Checked from the parent's side, so the change is known to have reached the server.
        assertEquals("ACCEPTED", ok<WorkspaceData> { parent.loadWorkspace(it) }.tasks.single { it.id == room.id }.status)

        // A photo still uploading holds the submission back and starts the upload again.
        var uploads = 0
        // A queue that reports one pending item for any task and counts schedule calls instead of
        // uploading.
        val uploading = MediaQueueActions(
            queuedMedia = { id, done -> done(listOf(QueuedMedia("1", id, "/q/1.jpg", "PHOTO", "image/jpeg", 10, 0, "k"))) },
            schedule = { uploads++ },
        )
        // The submission is refused with this message and no reload, and the upload is scheduled
        // exactly once.
        assertEquals(null to "Вложения ещё не загружены", dispatch(ChildAction.SubmitTask(plants.id), workspace, uploading))
        assertEquals(1, uploads)
        // With the default empty queue, the same submission goes through.
        workspace = dispatch(ChildAction.SubmitTask(plants.id), workspace).first!!
        home(workspace)
        // After handing in, the quest moves to the awaiting-review section and loses its buttons,
        // while the taken room quest keeps only decline.
        assertTrue("Ждут проверки" in ui.texts())
        assertEquals("Полить цветы На проверке +20 XP комментарий", ui.textOf("quest-card:${plants.id}"))
        assertEquals("Убрать комнату В работе +150 ₽ · 20 XP Отказаться", ui.textOf("quest-card:${room.id}"))
    }

    @Test
    fun aTakenQuestIsHandedInFromItsCardWithTheTypedCommentAndAnUploadedCameraPhoto() {
        family()
        val task = ok<RemoteTask> { parent.createTask(TaskDraftRequest(childId, "Полить цветы", requireComment = true, requirePhoto = true), it) }
        ok<RemoteTask> { child.acceptTask(task.id, it) }
        // The device's queue in memory, each item prepared as on the device; the test uploads an item
        // as the upload worker would.
        val queue = mutableListOf<QueuedMedia>()
        // Counts prepare calls, giving the prepared items the local ids m0, m1 and so on, which
        // the proof tags are named after.
        var picked = 0
        // Counts upload schedules requested by the screen.
        var scheduled = 0
        // Source file for the gallery pick in the activity's cache directory; its three bytes are
        // arbitrary content.
        val photo = File(ui.activity.cacheDir, "proof.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Full app with the queue held in memory: prepare runs the real preparation, queuedMedia
        // filters by task id and remove drops the item.
        app(MediaQueueActions(
            prepare = { id, uri, kind, done ->
                done(runCatching { MediaPreparation.prepare(ui.activity, id, uri, kind).copy(localId = "m${picked++}").also { queue += it } })
            },
            queuedMedia = { id, done -> done(queue.filter { it.taskId == id }) },
            schedule = { scheduled++ },
            remove = { item, done -> queue -= item; done() },
        ))
        // Taps the gallery button and answers the launched picker intent with the cached file's
        // uri.
        val pick = {
            ui.clickText("Из галереи")
            val gallery = shadowOf(ui.activity).nextStartedActivityForResult.intent
            shadowOf(ui.activity).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        // Send counts as enabled when its node carries no Disabled property.
        val sendable = { ui.tagged("submit-send").config.getOrNull(SemanticsProperties.Disabled) == null }
        // Opening the taken quest's card shows its submission form.
        ui.click("quest-card:${task.id}")
        // Types the comment by invoking SetText on the field.
        ui.tagged("submit-comment").config[SemanticsActions.SetText].action!!(AnnotatedString("Полила все"))
        pick()
        // The first pick becomes m0, and its preview tag appears.
        ui.until("no first photo") { exists("proof:m0") }
        // A failed upload is sent again; × takes the photo out of the queue.
        queue[0] = queue[0].copy(status = "FAILED")
        ui.until("no retry") { "Повторить загрузку" in texts() }
        ui.clickText("Повторить загрузку")
        // Retry schedules an upload without adding anything to the queue.
        assertEquals(1, scheduled)
        ui.clickText("×")
        // Once the photo is removed, send stays disabled because the task requires a photo and
        // none is queued.
        ui.until("photo kept") { !exists("proof:m0") }
        assertFalse(sendable())

        // The required photo, from the camera: sending waits for its upload, then hands in its id
        // with the comment.
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.CAMERA)
        ui.clickText("Снять фото")
        val camera = shadowOf(ui.activity).nextStartedActivityForResult.intent
        // The capture intent carries the uri the app wants the photo written to, and the test
        // writes the shot there itself.
        val shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        ui.activity.contentResolver.openOutputStream(shot)!!.use { it.write(byteArrayOf(4, 5, 6)) }
        // A camera result carries no data, so the app has to read the photo from the uri it
        // supplied.
        shadowOf(ui.activity).receiveResult(camera, Activity.RESULT_OK, null)
        ui.until("no camera photo") { exists("proof:m1") }
        // The new photo has no remote id yet, so send stays disabled.
        assertFalse(sendable())
        val item = queue.single()
        val token = (child.state as SessionState.Authenticated).access.token
        // Does by hand what the upload worker would do: creates a media slot for the task with the
        // item's kind, type and size, uploads the file, then completes the slot.
        val slot = AuthApi().createMedia(server.baseUrl(), token, task.id, MediaDraft(item.kind, item.contentType, item.sizeBytes), "k1")
        AuthApi().uploadMedia(slot, File(item.path).inputStream())
        // Recording the completed remote id and the READY status in the queue is what enables
        // send.
        queue[0] = queue[0].copy(remoteId = AuthApi().completeMedia(server.baseUrl(), token, slot.id).id, status = "READY")
        ui.until("not sendable") { sendable() }
        // A pick still being prepared as send is tapped lands in the queue unsent, and stays there.
        val late = item.copy(localId = "late", remoteId = "", status = "QUEUED")
        queue += late
        ui.click("submit-send")
        // Sending removes only the ready item it handed in; the late one stays queued.
        ui.until("queue kept") { queue == listOf(late) }
        val sent = ok<WorkspaceData> { parent.loadWorkspace(it) }.tasks.single()
        // The parent sees the task submitted with the typed comment.
        assertEquals("SUBMITTED" to "Полила все", sent.status to sent.submissionComment)
    }

    @Test
    fun aChestIsBoughtOnlyWhenAffordableThenOpenedAndItsPrizeWorn() {
        family()
        // One normal task: 10 crystals.
        earn("Помыть посуду", "normal")
        var workspace = workspace()
        ui.show { ShopScreen(shopModel(workspace), { sent += it }) }
        // A balance of 10 against a chest price of 20 leaves a shortfall of 10, which the screen
        // shows.
        assertEquals("10", ui.textOf("shop-balance"))
        assertTrue("Не хватает 10" in ui.texts())
        // The buy button is disabled while the chest is unaffordable.
        assertNotNull(ui.tagged("buy-chest-action").config.getOrNull(SemanticsProperties.Disabled))
        // Even if asked, the stand-in refuses and nothing is bought.
        assertNotNull(dispatch(ChildAction.BuyChest, workspace).second)
        // Still no chest on the server.
        assertEquals(emptyList<Chest>(), workspace().chests)

        // A hard task adds 17, bringing the balance to 27.
        earn("Приготовить завтрак", "hard")
        workspace = workspace()
        ui.show { ShopScreen(shopModel(workspace), { sent += it }) }
        // The texts are joined so that a partial match would find any shortfall line.
        assertFalse("Не хватает" in ui.texts().joinToString())
        ui.click("buy-chest-action")
        // sent.last() is the BuyChest just tapped.
        workspace = dispatch(sent.last(), workspace).first!!
        val chest = workspace.chests.single()
        ui.show { ShopScreen(shopModel(workspace), { sent += it }) }
        // 27 minus the chest price of 20 leaves 7.
        assertEquals("${27 - 20}", ui.textOf("shop-balance"))
        // The bought chest is listed under its name, the first one numbered 1.
        assertTrue(ui.exists("shop-chest:Сундук 1"))

        home(workspace)
        // The home offers to open the unopened chest.
        ui.clickText("Открыть сундук")
        assertEquals(ChildAction.OpenChest(chest.id), sent.last())
        var opened: Chest? = null
        // onChest hands back the opened chest, and the prize id is taken from it.
        workspace = dispatch(sent.last(), workspace, onChest = { opened = it }).first!!
        val prize = opened!!.cosmeticId
        // The prize is unlocked in the reloaded collection.
        assertTrue(workspace.collection.items.single { it.id == prize }.unlocked)
        val worn = CountDownLatch(1)
        ui.show {
            // Reduced motion is forced, so the prize is shown without advancing the clock.
            CompositionLocalProvider(LocalReducedMotion provides true) {
                // Equipping goes through equipChestPrize with the child's actions; its callback
                // stores the new workspace and releases the latch.
                ChestPrizeReveal(opened!!, workspace.collection, { equipChestPrize(opened!!, actions, workspace, { workspace = it; worn.countDown() }) }, {})
            }
        }
        assertEquals(cosmeticName(workspace.collection.items, prize), ui.textOf("chest-prize"))
        ui.click("chest-equip")
        assertTrue(worn.await(10, TimeUnit.SECONDS))
        val look = workspace.collection.look
        // The prize may be worn in a layer or as the emotion, so both are searched.
        assertTrue(prize in wornIds(look) + look.emotionId)
    }

    @Test
    fun aMissedDayIsRepairedForThirtyCrystalsAndRefusedWithFewer() {
        family()
        // Tokens get a week of validity so that those issued under the shifted clock stay usable.
        server.setAccessTokenTtlSeconds(7 * 24 * 3600)
        // The server's clock is set two days back, so the first earning falls two days ago and
        // leaves yesterday missed.
        server.setClock(Clock.fixed(Instant.now().minus(Duration.ofDays(2)), ZoneOffset.UTC))
        earn("Приготовить завтрак", "hard")
        // Back to real time for the rest of the test.
        server.setClock(Clock.systemUTC())
        home(workspace())
        ui.click("home-repair-streak")
        // With 17 crystals the repair is refused, and the message names the cost of 30 and the
        // balance.
        assertEquals(null to "Не хватает кристаллов: нужно 30, есть 17", dispatch(sent.single(), workspace()))
        earn("Сделать уроки", "hard")
        // A second hard task today brings 34 crystals; sent.single() is still the one repair
        // action, dispatched again.
        val repaired = dispatch(sent.single(), workspace()).first!!.progress
        // 34 − 30 leaves 4 crystals, and the streak counts the earlier day, the repaired day and
        // today: 3.
        assertEquals(34 - 30 to 3, repaired.coins to repaired.streak)
    }

    @Test
    fun anUnlockedItemIsWornAndALockedOneCannotBe() {
        family()
        var workspace = workspace()
        // The wardrobe state is Compose state, so updates from handleWardrobeAction recompose the
        // shown screen.
        var state by mutableStateOf(wardrobeState(workspace.collection))
        // Released once applying reloads the workspace.
        val reloaded = CountDownLatch(1)
        // Routes wardrobe actions the way the host does, reading workspace.collection at each
        // call.
        fun onAction(action: WardrobeAction) =
            handleWardrobeAction(action, state, actions, workspace.collection, { state = it }, { workspace = it; reloaded.countDown() })
        ui.show { WardrobeScreen(state, ::onAction) }
        // A locked tile takes no tap, and asking for it changes nothing.
        assertNull(ui.tagged("item:girl_clothes_02").config.getOrNull(SemanticsActions.OnClick))
        onAction(WardrobeAction.TryOn("girl_clothes_02"))
        // Trying on a locked item leaves nothing to apply.
        assertFalse(state.hasUnappliedChanges)

        // Switches the wardrobe to the hair category.
        ui.clickText("Причёска")
        assertEquals(AvatarLayer.HAIR, state.category)
        // Shown afresh: the harness lays out a lazy grid's new items only in a new composition.
        ui.show { WardrobeScreen(state, ::onAction) }
        // Tapping an unlocked hair changes only the preview; setLook is not called until the
        // change is applied.
        ui.click("item:girl_hair_02")
        assertEquals("girl_hair_02", state.preview.hairId)
        assertTrue(looks.isEmpty())
        // Applying sends one look with the new hair and reloads the workspace.
        ui.clickText("Надеть")
        assertTrue(reloaded.await(10, TimeUnit.SECONDS))
        assertEquals("girl_hair_02", looks.single().hairId)
        assertEquals("girl_hair_02", workspace.collection.look.hairId)

        // The collection: a locked item is disabled and its equip sends nothing; an unlocked one is worn.
        ui.show { CollectionScreen(collectionModel(workspace), { sent += it }) }
        // In the collection, a locked item is disabled.
        assertNotNull(ui.tagged("collection-item:girl_shoes_02").config.getOrNull(SemanticsProperties.Disabled))
        // Dispatching its equip anyway sends no look: the count stays at the one from the
        // wardrobe.
        handleChildAction(ChildAction.EquipCosmetic("girl_shoes_02"), actions, MediaQueueActions(), workspace, {})
        assertEquals(1, looks.size)
        // An unlocked skin's tap emits one equip action, and dispatching it changes the worn skin.
        ui.click("collection-item:girl_skin_02")
        assertEquals(ChildAction.EquipCosmetic("girl_skin_02"), sent.single())
        assertEquals("girl_skin_02", dispatch(sent.single(), workspace).first!!.collection.look.skinId)
    }

    @Test
    fun theHistoryGroupsByDayAndSigningOutAsksFirst() {
        family()
        // Tokens get a week of validity to outlive the clock shift below.
        server.setAccessTokenTtlSeconds(7 * 24 * 3600)
        val now = Instant.now()
        // One task is earned a day earlier and one today; now is fixed before either, so the
        // screen and the grouping share one reference.
        server.setClock(Clock.fixed(now.minus(Duration.ofDays(1)), ZoneOffset.UTC))
        val before = earn("Вынести мусор", "easy")
        server.setClock(Clock.systemUTC())
        val today = earn("Сделать уроки", "normal")
        val workspace = workspace()
        // The screen takes now explicitly, so its day labels match historyDays' result below.
        ui.show { HistoryScreen(historyModel(workspace), { sent += it }, now = now) }
        val days = historyDays(historyModel(workspace).entries, now)
        // Days come newest first, each listing its task entries by id.
        assertEquals(listOf("Сегодня" to listOf("task:${today.id}"), "Вчера" to listOf("task:${before.id}")), days.map { day -> day.label to day.entries.map { it.id } })
        assertTrue(ui.exists("history-day:Вчера") && ui.exists("history-entry:task:${before.id}"))
        // An empty model shows the empty-state tag.
        ui.show { HistoryScreen(HistoryModel(), { sent += it }) }
        assertTrue(ui.exists("history-empty"))

        // Profile actions run straight through the handler, so logout reaches the controller.
        ui.show { ProfileScreen(childProfileModel(workspace, "Маша"), { handleChildAction(it, actions, MediaQueueActions(), workspace, {}) }) }
        ui.click("child-logout")
        // Logging out asks for confirmation first; staying closes the question and keeps the
        // session.
        assertTrue("Выйти?" in ui.texts())
        ui.clickText("Остаться")
        assertFalse("Выйти?" in ui.texts())
        assertTrue(child.state is SessionState.Authenticated)
        ui.click("child-logout")
        // The last node whose text contains the word is in the dialog's confirm button; the click
        // goes to its nearest clickable ancestor.
        val confirm = ui.nodes().last { "Выйти" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        generateSequence(confirm) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Sign-out completes asynchronously.
        await { child.state == SessionState.SignedOut }
    }

    /**
     * Session storage held in memory; Volatile so a write on one thread is seen by reads on
     * another.
     */
    private class MemoryStore : SessionStorage {
        @Volatile private var session: StoredSession? = null
        override fun load() = session
        override fun save(session: StoredSession) { this.session = session }
        override fun clear() { session = null }
    }
}
