/*
 * Exercises the parent's screens in Robolectric against a local backend. Each test signs a parent
 * up through the email flow, joins children by invite and drives server state through the
 * controllers. It then renders either a single screen with recording callbacks or the whole app
 * root. Single-screen tests perform by hand the controller call each recorded value stands for and
 * check the effect from the child's workspace, so both what a screen emits and what that does on
 * the server are verified. Controllers and their in-memory offline caches are recorded for
 * tearDown, which also restores the default time zone.
 */
package ru.dratador.app.ui.parent

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import backend.BackendStandIn
import java.time.Instant
import java.time.YearMonth
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dratador.app.call
import ru.dratador.app.ok
import ru.dratador.app.DrataDorApp
import ru.dratador.app.auth.AuthApi
import ru.dratador.app.auth.DeviceIdentityProvider
import ru.dratador.app.auth.EmailChallenge
import ru.dratador.app.auth.EmailVerification
import ru.dratador.app.auth.FamilyReward
import ru.dratador.app.auth.FamilySettings
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.RemoteWithdrawal
import ru.dratador.app.auth.RewardDraft
import ru.dratador.app.auth.RewardRedemption
import ru.dratador.app.auth.SessionAuthFlowActions
import ru.dratador.app.auth.SessionController
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.SessionStorage
import ru.dratador.app.auth.StoredSession
import ru.dratador.app.auth.TaskDraftRequest
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.tasks.RoomOfflineDataSource
import ru.dratador.app.tasks.WorkspaceRepository
import ru.dratador.app.ui.ComposeHarness

/**
 * The parent screens against the backend stand-in. Each screen callback does here what the host
 * binds it to: the matching SessionController call.
 */
@RunWith(RobolectricTestRunner::class)
class ParentScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn.start(0)
    private val api = AuthApi()
    private val controllers = mutableListOf<SessionController>()
    /**
     * One in-memory offline cache per controller, closed after the controllers.
     */
    private val caches = mutableListOf<RoomOfflineDataSource>()
    private val ui = ComposeHarness()
    /**
     * Posts callbacks to the main thread, for controller answers that must reach the UI there.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The default time zone is saved so that tearDown can restore it after the wizard test changes
     * it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        controllers.forEach { it.close() }
        caches.forEach { it.close() }
        server.stop()
    }

    private fun controller(): SessionController {
        // Each controller has its own in-memory cache and workspace repository, so the parent and
        // children never share cached data.
        val cache = RoomOfflineDataSource.inMemory(context)
        return SessionController.create(api, MemoryStore(), WorkspaceRepository(api, cache)) {}
            .also { controllers += it; caches += cache }
    }

    private fun parent(): SessionController {
        val parent = controller()
        // Signs up through the same email flow actions the app uses.
        val flow = SessionAuthFlowActions(parent, backendOrigin = server.baseUrl(), deviceIdentityProvider = DeviceIdentityProvider())
        val challenge = ok<EmailChallenge> { flow.startEmail("mama@example.com", it) }
        // The verification code is read from the server's last email to that address.
        val verified = ok<EmailVerification> { flow.verifyEmail(challenge.id, server.lastEmailCode("mama@example.com"), "", it) }
        // Verifying a new address requires registration; the cast fails otherwise.
        ok<Unit> { flow.completeParent((verified as EmailVerification.RegistrationRequired).registrationToken, "Мама", it) }
        val end = System.currentTimeMillis() + 10_000
        // Authentication arrives through the main looper, so the looper is idled until the parent
        // is Authenticated or 10 s pass; the loop ends without failing on timeout.
        while (parent.state !is SessionState.Authenticated && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        return parent
    }

    /** A child who joined by the parent's named invite, and the child's id. */
    private fun child(parent: SessionController, name: String): Pair<SessionController, String> {
        val invite = ok<Invite> { parent.createInvite(name, it) }
        val child = controller()
        ok<Unit> { child.joinChild(server.baseUrl(), invite.code, "girl", "Планшет", it) }
        // Returns the child's controller and user id, read from its Authenticated state.
        return child to (child.state as SessionState.Authenticated).identity.user.id
    }

    private fun submitted(parent: SessionController, child: SessionController, draft: TaskDraftRequest): RemoteTask {
        val task = ok<RemoteTask> { parent.createTask(draft, it) }
        ok<RemoteTask> { child.acceptTask(task.id, it) }
        // Created, accepted and handed in with the comment "Готово"; returns the submitted task.
        return ok { child.submitTask(task.id, "Готово", it) }
    }

    private fun workspace(controller: SessionController) = ok<WorkspaceData> { controller.loadWorkspace(it) }

    /**
     * Money is formatted as whole rubles from kopecks: 15000 becomes "150 ₽".
     */
    private fun dashboard(workspace: WorkspaceData) = dashboardModel(workspace, { "${it / 100} ₽" }, Instant.now())

    private fun type(node: SemanticsNode, text: String) {
        // Types through SetText, then advances so the field's state settles.
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        ui.advance()
    }

    /**
     * Every editable field currently in the tree, in tree order.
     */
    private fun fields() = ui.nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }

    /**
     * All texts in a node's subtree, depth first.
     */
    private fun textsIn(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::textsIn)

    /**
     * The first node, depth first, that is clickable and holds the text; the node itself is
     * checked before its children.
     */
    private fun clickable(node: SemanticsNode, text: String): SemanticsNode? =
        node.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null && text in textsIn(it) }
            ?: node.children.firstNotNullOfOrNull { clickable(it, text) }

    /** Clicks the button [text] inside the node tagged [tag]. */
    private fun clickIn(tag: String, text: String) {
        // Throws if the tagged node holds no such button.
        clickable(ui.tagged(tag), text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        ui.advance()
    }

    /** Clicks the last button [text], which is the one in the dialog on top. */
    private fun clickLast(text: String) {
        ui.nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && text in textsIn(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ui.advance()
    }

    @Test
    fun theWizardShowsTheTitleErrorThenPublishesForTheChosenChild() {
        val parent = parent()
        child(parent, "Маша")
        // Two children, so the wizard has to offer a choice; the second one is picked.
        val (petya, petyaId) = child(parent, "Петя")
        val published = mutableListOf<TaskDraftRequest>()
        val children = workspace(parent).children
        ui.show { TaskWizard(children, { published += it }, {}) }

        // Moving on with an empty title shows the error and stays on step 1 of 6.
        ui.clickText("Далее")
        assertEquals("Введите название", ui.textOf("wizard-error"))
        assertTrue("Шаг 1 из 6" in ui.texts())
        // The only field on step 1 is the title.
        type(fields().first(), "Полить цветы")
        ui.clickText("Петя")
        ui.clickText("Далее")
        // With a title and a child chosen, the error clears.
        assertFalse(ui.exists("wizard-error"))
        ui.clickText("Далее")
        // West of UTC, the deadline's button shows the day picked, the month's last.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val month = YearMonth.now()
        // The target is the last day of the current month, found by its day number and year.
        val last = month.lengthOfMonth()
        ui.clickText("Дата дедлайна")
        // A day reads as "Thursday, December 31, 2026" in the test's locale.
        val day = { ui.texts().singleOrNull { it.endsWith(" $last, ${month.year}") } }
        // The picker's day label ends with the day and year; the test waits until it is laid out,
        // then taps it.
        ui.until("no day $last") { day() != null }.clickText(day()!!)
        ui.clickText("Готово")
        // The button shows the chosen day number right after its prefix.
        assertTrue(ui.texts().single { it.startsWith("Дата дедлайна") }.startsWith("Дата дедлайна: $last "))
        ui.clickText("Далее")
        // On the reward step, typing 150 gives 15000 kopecks once published.
        type(fields().first(), "150")
        ui.clickText("Далее")
        // Requires a photo.
        ui.clickText("Фото")
        ui.clickText("Далее")
        // The summary shows the reward and the XP together.
        assertTrue("+150 ₽ · 20 XP" in ui.texts())
        ui.clickText("Опубликовать")

        val request = published.single()
        assertEquals(petyaId, request.childId)
        // The test sends the published request itself, then reads it from the chosen child's side.
        ok<RemoteTask> { parent.createTask(request, it) }
        val task = workspace(petya).tasks.single()
        // Title, reward in kopecks and the photo requirement survive the round trip.
        assertEquals(listOf("Полить цветы", "15000", "true"), listOf(task.title, task.rewardKopecks.toString(), task.requirePhoto.toString()))
    }

    @Test
    fun reviewApprovesAndPaysOrSendsBackWithAComment() {
        val parent = parent()
        val (child, childId) = child(parent, "Маша")
        // Pays 5 000 kopecks, shown as 50 ₽.
        val flowers = submitted(parent, child, TaskDraftRequest(childId, "Полить цветы", rewardKopecks = 5_000))
        val room = submitted(parent, child, TaskDraftRequest(childId, "Убрать комнату"))
        val calls = mutableListOf<String>()
        val model = dashboard(workspace(parent))
        // Only the review and revise callbacks record; the others do nothing.
        ui.show { ParentDashboardScreen(model, {}, { calls += "review:$it" }, { calls += "revise:$it" }, {}, {}) }
        clickIn("review:${flowers.id}", "Проверить")
        clickIn("review:${room.id}", "На доработку")
        assertEquals(listOf("review:${flowers.id}", "revise:${room.id}"), calls)

        // The host opens the review dialog for the quest "Проверить" named.
        ui.show {
            // Media for the review is fetched through the controller, and its answer is posted
            // back to the main thread.
            ReviewDialog(flowers, { id, done -> parent.taskMedia(id) { r -> main.post { done(r) } } }, { calls += "approve:$it" }, {}, {})
        }
        // The dialog shows the child's submission comment.
        assertEquals("Готово", ui.textOf("review-comment"))
        // The dialog sits on top, so the last matching button is its own.
        clickLast("Одобрить")
        assertEquals("approve:${flowers.id}", calls.last())
        ok<RemoteTask> { parent.approveTask(flowers.id, it) }
        // The host asks what to redo and sends it with the quest "На доработку" named.
        ok<RemoteTask> { parent.reviseTask(room.id, "Пропылесось под кроватью", it) }

        val seen = workspace(child)
        // The approved reward of 5 000 kopecks reached the child's wallet.
        assertEquals(5_000L, seen.wallet.balanceKopecks)
        val sentBack = seen.tasks.single { it.id == room.id }
        // The revised task carries the new status, with the parent's note as its status comment.
        assertEquals(listOf("REVISION_REQUESTED", "Пропылесось под кроватью"), listOf(sentBack.status, sentBack.statusComment))
    }

    @Test
    fun aRejectedWithdrawalKeepsTheMoneyAndRedemptionsAreFulfilledOrRejected() {
        val parent = parent()
        val (child, childId) = child(parent, "Маша")
        val task = submitted(parent, child, TaskDraftRequest(childId, "Полить цветы", rewardKopecks = 5_000))
        ok<RemoteTask> { parent.approveTask(task.id, it) }
        // A withdrawal of 3 000 of the 5 000 kopecks earned.
        val withdrawal = ok<RemoteWithdrawal> { child.requestWithdrawal(3_000, it) }
        val rejected = mutableListOf<String>()
        val model = dashboard(workspace(parent))
        // Only the reject-withdrawal callback records.
        ui.show { ParentDashboardScreen(model, {}, {}, {}, {}, { rejected += it }) }
        // Withdrawals come last but the week: scroll the list down to them.
        ui.tagged("parent-dashboard").config[SemanticsActions.ScrollBy].action!!.invoke(0f, 10_000f)
        // Advances so the scrolled-to items are composed.
        ui.advance()
        clickIn("withdrawal:${withdrawal.id}", "Отклонить")
        // The host asks why and sends the reason.
        ok<RemoteWithdrawal> { parent.rejectWithdrawal(rejected.single(), "Давай в выходные", it) }
        val wallet = workspace(child).wallet
        // After the rejection, the full 5 000 stays in the wallet.
        assertEquals(5_000L, wallet.balanceKopecks)
        assertEquals("REJECTED", wallet.withdrawals.single().status)

        val saves = mutableListOf<Pair<String, RewardDraft>>()
        // An empty rewards model whose save callback records the id and draft.
        ui.show { RewardsScreen(RewardsModel(), {}, { id, draft -> saves += id to draft }, { _, _, _ -> }) }
        ui.clickText("Добавить награду")
        type(ui.tagged("reward-title"), "Поход в кино")
        // The price is typed as coins.
        type(ui.tagged("reward-price"), "5")
        clickLast("Сохранить")
        val (newId, draft) = saves.single()
        // A new reward is saved with an empty id.
        assertEquals("", newId)
        val reward = ok<FamilyReward> { parent.saveReward(newId, draft, it) }
        val cinema = ok<RewardRedemption> { child.redeemReward(reward.id, it) }
        // The same reward is redeemed twice, giving two redemptions to decide.
        val again = ok<RewardRedemption> { child.redeemReward(reward.id, it) }
        // The coins after both redemptions, the baseline for the refund check.
        val coins = workspace(child).progress.coins

        val decisions = mutableListOf<Triple<String, Boolean, String>>()
        val family = workspace(parent)
        // Rebuilt from the parent's workspace, so both redemptions are listed.
        ui.show { RewardsScreen(RewardsModel(family.rewards, family.redemptions), {}, { _, _ -> }, { id, fulfil, why -> decisions += Triple(id, fulfil, why) }) }
        clickIn("redemption:${again.id}", "Отклонить")
        // Rejecting asks for a reason first; the dialog's own reject button confirms.
        type(ui.tagged("reject-reason"), "Уже ходили")
        clickLast("Отклонить")
        // Fulfilling records an empty reason.
        clickIn("redemption:${cinema.id}", "Выдал")
        assertEquals(listOf(Triple(again.id, false, "Уже ходили"), Triple(cinema.id, true, "")), decisions)
        // Each recorded decision is sent to the server.
        decisions.forEach { (id, fulfil, why) -> ok<RewardRedemption> { parent.decideRedemption(id, fulfil, why, it) } }

        val after = workspace(child)
        assertEquals(mapOf(cinema.id to "FULFILLED", again.id to "REJECTED"), after.redemptions.associate { it.id to it.status })
        // Only the rejected redemption is refunded: its price of 5 comes back, and the fulfilled
        // one's does not.
        assertEquals(coins + 5, after.progress.coins)
    }

    /** The app's root for [parent], as MainActivity shows it, once the family's workspace shows [child]. */
    private fun app(parent: SessionController, child: String) {
        ui.show { DrataDorApp(parent) }
        // Waits, a frame at a time, until the given child's name shows.
        until { child in ui.texts() }
    }

    /** Runs the main looper until [done], a frame at a time: its clock stays well short of the root's 15 s poll. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("not yet in ${ui.texts()}", System.currentTimeMillis() < end)
            // Pushes pending state writes to the composition before the frame.
            Snapshot.sendApplyNotifications()
            ui.advance()
            // Lazy lists compose their items only when laid out.
            ui.layout()
            // Real time passes too, so the controller's network answers can arrive.
            Thread.sleep(50)
        }
    }

    /** The controls in [node], in order: the app's labels here are its hidden texts, so a control is found by its place. */
    private fun controls(node: SemanticsNode): List<SemanticsNode> =
        listOfNotNull(node.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null }) + node.children.flatMap(::controls)

    private fun press(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ui.advance()
    }

    /** Opens the header menu (the control after «invite») and picks its [item]th entry. */
    private fun menu(item: Int) {
        // The second control in the workspace header opens the menu, and the popup's controls are
        // then picked by index.
        press(controls(ui.tagged("workspace"))[1])
        press(controls(ui.popup())[item])
    }

    @Test
    fun withOneChildTheWizardPublishesForHerAndAGiftOrStarterPackGoesToThePickedChild() {
        val parent = parent()
        val (masha, _) = child(parent, "Маша")
        app(parent, "Маша")
        // The dashboard's first control opens the wizard: the only child is chosen from the start.
        press(controls(ui.tagged("parent-dashboard")).first())
        // Types the title, then passes five steps with their defaults to reach the summary.
        type(fields().first(), "Полить цветы")
        repeat(5) { ui.clickText("Далее") }
        // A second child joins while the summary is open, so the task still goes to the one chosen
        // at the start.
        val (petya, _) = child(parent, "Петя")
        ui.clickText("Опубликовать")
        // The reload after publishing brings Петя: with two children the gift asks whom it is for.
        until { "Маша, Петя" in ui.texts() }
        // The first child got the task.
        assertEquals(listOf("Полить цветы"), workspace(masha).tasks.map { it.title })
        // Menu entry 2 opens the gift dialog, whose last field is the message.
        menu(2)
        type(fields().last(), "Молодец!")
        // With no child picked yet, the last button, the send, is disabled.
        assertTrue(ui.nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null }.config.getOrNull(SemanticsProperties.Disabled) != null)
        // Picks the second child in the dialog, then sends.
        clickLast("Петя")
        press(ui.nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null })
        until { workspace(petya).chests.any { it.message == "Молодец!" } }
        // The first child got no gift chest.
        assertTrue(workspace(masha).chests.none { it.source == "GIFT" })

        // Menu entry 1 opens the starter pack; the test waits for its toggles to appear.
        menu(1)
        until { ui.nodes().any { it.config.getOrNull(SemanticsProperties.ToggleableState) != null } }
        clickLast("Петя")
        press(ui.nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null })
        // The starter tasks reached only the chosen child, and the first child's list is
        // unchanged.
        until { workspace(petya).tasks.any { it.origin == "STARTER" } }
        assertEquals(listOf("Полить цветы"), workspace(masha).tasks.map { it.title })
    }

    @Test
    fun deletingAChildReloadsOrShowsWhyNotAndDeletingTheFamilySignsOutToWelcome() {
        val parent = parent()
        val (_, mashaId) = child(parent, "Маша")
        val (_, petyaId) = child(parent, "Петя")
        // The family name is read for the confirmation typed below.
        val familyName = (parent.state as SessionState.Authenticated).identity.family.name
        app(parent, "Маша, Петя")
        // Goes to settings, then to family management.
        ui.click("nav:SETTINGS")
        ui.click("open_family_management")
        // Маша is already gone on the server: her deletion fails, and says why.
        ok<Unit> { parent.deleteChild(mashaId, it) }
        // The screen still lists her, so deleting fails and the error tag appears.
        ui.click("delete_child_$mashaId")
        ui.click("confirm_delete_child")
        until { ui.exists("family_manage_error") }
        ui.click("delete_child_$petyaId")
        ui.click("confirm_delete_child")
        // The second deletion succeeds, and the reload leaves no children listed.
        until { "Петя" !in ui.texts() && "Маша" !in ui.texts() }

        // Enabled means the button carries no Disabled property.
        fun deleteEnabled() = ui.tagged("delete_family").config.getOrNull(SemanticsProperties.Disabled) == null
        assertFalse(deleteEnabled())
        // A wrong name keeps deletion disabled.
        type(ui.tagged("family_delete_confirmation"), "Семья")
        assertFalse(deleteEnabled())
        // Matched trimmed and in any case, here and at the stand-in; refused while the stand-in is down, and it says why.
        type(ui.tagged("family_delete_confirmation"), " ${familyName.uppercase()} ")
        // With the server stopped, the delete call fails with a connection error shown in the
        // error tag.
        server.stop()
        ui.click("delete_family")
        until { "Connection refused" in ui.textOf("family_manage_error") }
        // After the restart, the same tap deletes the family, signs out and shows the welcome
        // screen.
        server.restart()
        ui.click("delete_family")
        until { "Создать семейную КвестКарту" in ui.texts() }
        assertEquals(SessionState.SignedOut, parent.state)
    }

    @Test
    fun quietHoursSavedComeBackOnReload() {
        val parent = parent()
        val saved = mutableListOf<FamilySettings>()
        // Loads the settings from the server on each showing, so the second showing proves they
        // were stored.
        fun settingsScreen() {
            val settings = ok<FamilySettings> { parent.loadFamilySettings(it) }
            ui.show { NotificationSettingsScreen(settings, "Europe/Moscow", { saved += it }, {}) }
        }
        settingsScreen()
        type(ui.tagged("quiet-start"), "21:30")
        type(ui.tagged("quiet-end"), "21:30")
        ui.clickText("Сохранить")
        // Equal start and end times are refused with the format message.
        assertTrue("Введите разное время в формате ЧЧ:ММ" in ui.texts())
        type(ui.tagged("quiet-end"), "07:15")
        ui.clickText("Сохранить")
        // The accepted settings are saved to the server.
        ok<FamilySettings> { parent.updateFamilySettings(saved.single(), it) }

        settingsScreen()
        // Both times come back as typed.
        assertEquals(listOf("21:30", "07:15"), listOf("quiet-start", "quiet-end").map { ui.tagged(it).config[SemanticsProperties.EditableText].text })
    }

    /**
     * In-memory session storage; Volatile so a write on one thread is seen by reads on another.
     */
    private class MemoryStore : SessionStorage {
        @Volatile private var session: StoredSession? = null
        override fun load() = session
        override fun save(session: StoredSession) { this.session = session }
        override fun clear() { session = null }
    }
}
