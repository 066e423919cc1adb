package ru.dratador.app

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.work.Configuration
import androidx.work.WorkManager
import backend.BackendStandIn
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import ru.dratador.app.auth.DeviceIdentityProvider
import ru.dratador.app.auth.EmailChallenge
import ru.dratador.app.auth.EmailVerification
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.SessionAuthFlowActions
import ru.dratador.app.auth.SessionController
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.SessionStorage
import ru.dratador.app.auth.SessionStore
import ru.dratador.app.auth.StoredSession
import ru.dratador.app.auth.TaskDraftRequest
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.ui.ComposeHarness

/**
 * Opt-in for WindowRecomposerPolicy and WindowRecomposerFactory, which are used in init and
 * tearDown.
 */
@OptIn(InternalComposeUiApi::class)
/** MainActivity as the system starts it, against the backend stand-in on BuildConfig.API_BASE_URL. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn.start(URI(BuildConfig.API_BASE_URL).port)
    /**
     * Every activity and recomposer made in a test is kept so tearDown can stop it.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()
    private val recomposers = mutableListOf<Recomposer>()

    init {
        // WorkManager only records the work here (the app's manifest starts it on a device).
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setExecutor {}.build())
        // The window's recomposer runs on this test's main looper, as ComposeHarness's does: the
        // default one keeps the first test's frame clock.
        WindowRecomposerPolicy.setFactory { _ ->
            val main = AndroidUiDispatcher.CurrentThread + Dispatchers.Main
            // Each recomposer is recorded before its loop is launched, so tearDown can cancel even
            // one whose window never drew.
            Recomposer(main).also { recomposers += it; CoroutineScope(main).launch { it.runRecomposeAndApplyChanges() } }
        }
    }

    @After
    fun tearDown() {
        // Activities go through pause, stop and destroy in lifecycle order before their
        // recomposers are cancelled.
        started.forEach { it.pause().stop().destroy() }
        recomposers.forEach { it.cancel() }
        // Puts the default factory back, so later test classes don't get this test's main-looper
        // recomposers.
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
        // The server stops last, after nothing started here can still call it.
        server.stop()
    }

    /**
     * `setup()` takes the activity through create, start and resume, as a launch from the system
     * would.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ComposeHarness {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        started += controller
        return ComposeHarness(controller.get())
    }

    /** Runs the main looper until [text] shows (the controller answers from its own thread). */
    private fun ComposeHarness.await(text: String): ComposeHarness = until("no \"$text\"") { texts().any { text in it } }

    /**
     * Keeps the parent's session in memory, so SessionStore on this device holds only the child's
     * session.
     */
    private class MemoryStore : SessionStorage {
        var session: StoredSession? = null
        override fun load() = session
        override fun save(session: StoredSession) { this.session = session }
        override fun clear() { session = null }
        override fun childFamilyId() = ""
        override fun rememberChildFamily(familyId: String) {}
    }

    /** A parent signed up in memory, and her invite for Маша. */
    private fun invite(): Pair<SessionController, Invite> {
        // The parent's controller uses MemoryStore, so nothing she signs in with reaches this
        // device's storage.
        val parent = SessionController.create(client = ru.dratador.app.auth.AuthApi(), store = MemoryStore()) {}
        val flow = SessionAuthFlowActions(parent, server.baseUrl(), DeviceIdentityProvider())
        val challenge = ok<EmailChallenge> { flow.startEmail("mama@example.com", it) }
        val verified = ok<EmailVerification> { flow.verifyEmail(challenge.id, server.lastEmailCode("mama@example.com"), "", it) }
        ok<Unit> { flow.completeParent((verified as EmailVerification.RegistrationRequired).registrationToken, "Мама", it) }
        return parent to ok<Invite> { parent.createInvite("Маша", it) }
    }

    /** A parent signed up in memory and a child who joined on this device (its session in SessionStore). */
    private fun family(): Pair<SessionController, String> {
        val (parent, invite) = invite()
        // The child's controller uses SessionStore, so a later `launch()` restores her session
        // from it.
        val child = SessionController.create(client = ru.dratador.app.auth.AuthApi(), store = SessionStore(context)) {}
        ok<Unit> { child.joinChild(server.baseUrl(), invite.code, "girl", "Планшет", it) }
        val childId = (child.state as SessionState.Authenticated).identity.user.id
        // Closing the controller leaves her stored session in place for MainActivity to load.
        child.close()
        return parent to childId
    }

    @Test
    fun startsOnWelcomeRestoresASessionOpensANotificationAndRetries() {
        // A clean install: no stored session, the welcome screen.
        launch().await("Создать семейную КвестКарту")

        // A child's session stored on this device: her home, from the stand-in.
        val (parent, childId) = family()
        // The parent gives her a task before the app starts on her device.
        ok<Any> { parent.createTask(TaskDraftRequest(childId, "Убрать комнату"), it) }
        // This device has HMS Core (no Google services): its token reaches the stand-in while she is signed in.
        launch().await("Привет, Маша!")
            .until("no HMS token") { server.pushTokens(childId).singleOrNull()?.startsWith("HMS:") == true }

        // A notification about a chest opens the shop.
        val tap = Intent(context, MainActivity::class.java).putExtra("kind", "CHEST_GRANTED").putExtra("job_id", "n1")
        // The extras are the ones a tapped notification brings; this launch opens the shop instead
        // of the home.
        launch(tap).until("no shop") { exists("shop-list") }

        // The stand-in stopped: the retry screen; back up, retry restores the session.
        server.stop()
        val retry = launch().await("Повторить")
        server.restart()
        retry.clickText("Повторить")
        retry.await("Привет, Маша!")
        parent.close()
    }

    @Test
    fun theMailedSignInLinkOpensTheAppOnTheNameStep() {
        ru.dratador.app.auth.AuthApi().startEmail(server.baseUrl(), "papa@example.com", "Телефон")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server.lastEmailLink("papa@example.com")))
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        launch(link).await("Как к вам обращаться?")
    }

    /**
     * The window is very tall so that the inbox rows are on screen and appear in the semantics
     * tree when `rows()` counts them.
     */
    @Test
    @Config(qualifiers = "w480dp-h6000dp")
    fun aChildWhoJoinedHereUsesHerTopBarTabRoutesAndInboxPagesAndSignsOutToTheWelcome() {
        val (parent, invite) = invite()
        val app = launch().await("У меня есть приглашение")
        app.clickText("У меня есть приглашение")
        // The code field is the first node with SetText; the code is set through that action and
        // not typed.
        app.await("Открой своё приглашение").nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(invite.code))
        // Lets the new text reach the screen state before "Продолжить" is clicked.
        app.advance()
        app.clickText("Продолжить")
        app.await("выбери героя").clickText("Хранитель карты")
        app.clickText("Начать приключение")
        app.await("Привет, Маша!")
        // Then 26 tasks (0..25), one more than the inbox's 25-row first page, so a second page
        // exists.
        val childId = ok<WorkspaceData> { parent.loadWorkspace(it) }.children.single().id
        (0..25).forEach { n -> ok<Any> { parent.createTask(TaskDraftRequest(childId, "Задание $n"), it) } }

        // The crystals' sheet, from the top bar, opens the shop on its rewards tab and closes.
        app.click("island-coins")
        // Picking the rewards tab from the sheet both opens the shop and closes the sheet, as
        // checked below.
        app.clickText("Награды")
        app.await("Родитель ещё не добавил награды.")
        assertFalse(app.exists("info-sheet"))
        // The bell: the inbox's first page, and «Показать ещё» adds the next one under it.
        val rows = { app.nodes().count { it.config.getOrNull(SemanticsProperties.TestTag).orEmpty().startsWith("notification-row:") } }
        app.click("island-bell")
        // The first page holds exactly 25 rows.
        app.until("a first page") { rows() == 25 }
        app.click("load-more")
        // Once the second page is added, "load-more" is gone because there is no further page.
        app.until("the next page added") { rows() > 25 && !exists("load-more") }
        // A new row comes on the first page, refreshed past the 15 s poll, over the older rows.
        val loaded = rows()
        ok<Any> { parent.createTask(TaskDraftRequest(childId, "Задание 26"), it) }
        // 15 s of clock, enough to reach the inbox poll.
        app.advance(15_000)
        // loaded + 1 rows means the new row was added and the second page was kept, not replaced
        // by a reload.
        app.until("the older rows kept") { rows() == loaded + 1 && !exists("load-more") }

        // The profile: signing out shows the welcome again.
        app.click("island-profile")
        app.until("the profile") { exists("child-logout") }.click("child-logout")
        app.await("Выйти?")
        // Matches the text exactly, so the "Выйти?" title doesn't count; the last match is taken
        // over any earlier node with the same text.
        val confirm = app.nodes().last { "Выйти" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        // The text node may carry no click itself, so the nearest ancestor with OnClick is the
        // button.
        generateSequence(confirm) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        app.await("Создать семейную КвестКарту")
        parent.close()
    }
}
