/*
 * Drives the signed-out Compose screens end to end under Robolectric. Each test starts a local
 * BackendStandIn, builds AuthFlowViewModel as the app does, then clicks and types through
 * ComposeHarness while waiting on the model's state. Helpers find fields and buttons in the
 * semantics tree, pull the shown QR bitmap out of its painter by reflection, and forge CameraX
 * frames with dynamic proxies. Every controller made in a test is collected so that tearDown
 * closes it before the server stops.
 */
package ru.dratador.app.auth

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.net.Uri
import android.os.Looper
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import backend.BackendStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dratador.app.BuildConfig
import ru.dratador.app.ui.ComposeHarness

/** The signed-out screens driven through AuthFlowViewModel and SessionController against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn.start(0)
    private val api = AuthApi()
    private val ui = ComposeHarness()
    private val controllers = mutableListOf<SessionController>()

    @After
    fun tearDown() {
        controllers.forEach { it.close() }
        server.stop()
    }

    private fun controller(store: SessionStorage) =
        SessionController.create(client = api, store = store) {}.also { controllers += it }

    /** Built as the app builds it (actions, context); the welcome film counts as seen. */
    private fun screens(controller: SessionController, now: () -> Instant = Instant::now): AuthFlowViewModel {
        AndroidWelcomePlaybackStore(context).markCompleted()
        // now is the clock the flow reads; the resend test passes a lambda over a local var so it
        // can move time by hand.
        val model = AuthFlowViewModel(SessionAuthFlowActions(controller, server.baseUrl(), DeviceIdentityProvider()), context, now = now)
        ui.show { AuthScreen(model) }
        return model
    }

    /**
     * Polls for up to 10 s of wall time, advancing Compose and sleeping 10 ms between checks so
     * replies from other threads can land. A final advance lets the UI recompose for the state
     * just reached, and on timeout check throws IllegalStateException naming what was awaited.
     */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "waited for $what" }
            ui.advance()
            Thread.sleep(10)
        }
        ui.advance()
    }

    private fun type(value: String) {
        // Takes the first node with a SetText action, so on a screen with several fields the text
        // goes into the first one; the value is set through the semantics action rather than as
        // key events.
        ui.nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        ui.advance()
    }

    /**
     * A node qualifies when it has an OnClick action and one of its direct children carries Text
     * exactly equal to label; first() throws NoSuchElementException if none does.
     */
    private fun button(label: String): SemanticsNode = ui.nodes().first { node ->
        SemanticsActions.OnClick in node.config &&
            node.children.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
    }

    /** The bitmap the invite screen's QR image paints. */
    private fun shownQr(): Bitmap {
        val node = ui.nodes().single { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d.startsWith("QR-код") } == true }
        // The image modifier is found as the first modifier whose class exposes a getPainter
        // method; invoking that method reflectively yields the painter.
        val painter = node.layoutInfo.getModifierInfo().firstNotNullOf { info ->
            info.modifier.javaClass.methods.firstOrNull { it.name == "getPainter" }?.apply { isAccessible = true }?.invoke(info.modifier)
        } as BitmapPainter
        // The ImageBitmap is read from BitmapPainter's private field named image.
        val image = BitmapPainter::class.java.getDeclaredField("image").apply { isAccessible = true }.get(painter) as ImageBitmap
        return image.asAndroidBitmap()
    }

    /** A camera frame whose luminance plane (rows padded, as cameras do) shows [dark] modules. */
    private fun frame(width: Int, height: Int, dark: (Int, Int) -> Boolean): ImageProxy {
        // Rows are 32 bytes wider than the image, so decoding depends on the analyser stepping
        // through rows by getRowStride rather than by width.
        val stride = width + 32
        // Index i is column i % stride of row i / stride; dark modules are 0, light ones -1 (byte
        // 0xFF), and padding columns stay light. With width 300 the stride is 332, so i = 700 is
        // column 36 of row 2.
        val luma = ByteArray(stride * height) { i -> if (i % stride < width && dark(i % stride, i / stride)) 0 else -1 }
        val plane = proxy<ImageProxy.PlaneProxy> {
            when (it) { "getBuffer" -> ByteBuffer.wrap(luma); "getRowStride" -> stride; "getPixelStride" -> 1; else -> null }
        }
        return proxy {
            when (it) { "getPlanes" -> arrayOf(plane); "getWidth" -> width; "getHeight" -> height; "getFormat" -> ImageFormat.YUV_420_888; else -> null }
        }
    }

    /**
     * Builds a dynamic proxy of interface T that answers every method by its name alone, ignoring
     * arguments, and returns null for any name the lambda does not handle; reified T supplies the
     * interface class at runtime.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test
    fun aParentSignsUpAndInvitesAChildWhoJoinsByTheQrWithAChosenHero() {
        val parent = controller(SessionStore(context))
        val flow = screens(parent)
        ui.clickText("Создать семейную КвестКарту")
        type("mama@example.com")
        ui.clickText("Получить код")
        await("code step") { flow.state is AuthFlowState.ParentCode }

        // A wrong code shows the server's error and stays on the code step.
        val code = server.lastEmailCode("mama@example.com")
        // Shifts each digit up by one mod 10, giving a code of the same length that differs in
        // every position; 482019 becomes 593120.
        type(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        await("rejection") { flow.state is AuthFlowState.Error }
        assertTrue("Неверный код" in ui.texts() && "Письмо уже в пути" in ui.texts())
        type(code)
        await("name step") { flow.state is AuthFlowState.ParentName }

        // A blank name: the button stays disabled and a submit is refused with the field's message.
        type("   ")
        // Whitespace counts as blank, so the button is disabled. Calling submitParentName directly
        // still reaches validation, which sets an Error state tied to the parent_name field.
        assertTrue(SemanticsProperties.Disabled in button("Продолжить").config)
        flow.submitParentName()
        ui.advance()
        assertEquals("parent_name", (flow.state as AuthFlowState.Error).field)
        assertTrue("Введите имя" in ui.texts())
        type("Мама")
        ui.clickText("Продолжить")
        await("child step") { flow.state is AuthFlowState.ChildName }
        // The name is checked on the controller's session as well as on screen, so finishing the
        // name step has signed the parent in.
        assertEquals("Мама", (parent.state as SessionState.Authenticated).identity.user.name)

        type("Маша")
        ui.clickText("Создать приглашение")
        await("invite") { flow.state is AuthFlowState.InviteReady }
        val invite = (flow.state as AuthFlowState.InviteReady).invite
        val qr = shownQr()
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals("https://${BuildConfig.AUTH_LINK_HOST}/join?code=${invite.code}", text)

        // The camera's analyser reads the code from a frame of that QR, and nothing from a foreign host's.
        val scanned = mutableListOf<String>()
        val analyzer = QrFrameAnalyzer(QrInviteDecoder(BuildConfig.AUTH_LINK_HOST)) { scanned += it }
        val foreign = QRCodeWriter().encode("https://other.example/join?code=${invite.code}", BarcodeFormat.QR_CODE, 300, 300)
        // foreign::get reads the ZXing BitMatrix at (x, y), which is true for a dark module. This
        // frame carries the same code under another host and must add nothing to scanned.
        analyzer.analyze(frame(300, 300, foreign::get))
        // Redraws the shown QR as a frame: the low byte of each ARGB pixel, its blue channel,
        // counts as dark below 128.
        analyzer.analyze(frame(qr.width, qr.height) { x, y -> pixels[y * qr.width + x] and 0xFF < 128 })
        // Idling the main looper first lets anything the analyser posted there run before scanned
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(invite.code), scanned)

        // The child's device: the scanner asks for the camera first, then the code and a hero.
        val child = controller(object : SessionStorage {
            // Keeps the child's session out of the SessionStore the parent uses on the same
            // device; @Volatile makes a save on one thread visible to a load on another.
            @Volatile private var stored: StoredSession? = null
            override fun load() = stored
            override fun save(session: StoredSession) { stored = session }
            override fun clear() { stored = null }
        })
        val join = screens(child)
        ui.clickText("У меня есть приглашение")
        ui.clickText("Сканировать QR")
        assertTrue("Разрешить камеру" in ui.texts())
        ui.clickText("Ввести код вручную")
        // The code is entered in lower case, so the join step has to accept it regardless of case.
        type(scanned.single().lowercase())
        ui.clickText("Продолжить")
        await("hero step") { join.state is AuthFlowState.ChildCharacter }
        assertTrue("Маша, выбери героя" in ui.texts())
        ui.clickText("Хранитель карты")
        ui.clickText("Начать приключение")
        await("joined") { join.state == AuthFlowState.Complete }
        val session = child.state as SessionState.Authenticated
        assertEquals("child" to "Маша", session.identity.role to session.identity.user.name)
        // The hero labelled Хранитель карты is stored as characterId boy; this is read back from
        // the server's collection with the new child's token.
        assertEquals("boy", api.collection(server.baseUrl(), session.access.token).look.characterId)
    }

    @Test
    fun withTheCameraAllowedTheScannerOpensAndOnAMachineWithoutOneTheCodeIsTyped() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        screens(controller(SessionStore(context)))
        ui.clickText("У меня есть приглашение")
        ui.clickText("Сканировать QR")
        assertTrue("QR распознается автоматически" in ui.texts())
        val camera = ProcessCameraProvider.getInstance(context)
        // Waits for the ProcessCameraProvider future to finish before leaving the scanner by
        // manual entry, after which Сканировать QR is offered again.
        await("camera") { camera.isDone }
        ui.clickText("Ввести код вручную")
        assertTrue("Сканировать QR" in ui.texts())
    }

    @Test
    fun theResendComesDueByItselfAndTheLinkOfTheNewLetterCompletesTheCodeStep() {
        var now = Instant.now()
        // The lambda reads now on each call, so reassigning the local var moves the flow's clock
        // without any real waiting.
        val flow = screens(controller(SessionStore(context))) { now }
        ui.clickText("Создать семейную КвестКарту")
        type("papa@example.com")
        ui.clickText("Получить код")
        await("code step") { flow.state is AuthFlowState.ParentCode }
        val first = (flow.state as AuthFlowState.ParentCode).challenge.id
        assertTrue(ui.texts().any { it.startsWith("Отправить снова через") })
        // With no input, a second later on a clock a minute on, the resend is due.
        now = now.plusSeconds(60)
        ui.advance(1_000)
        ui.clickText("Отправить код снова")
        // Requiring a different challenge id, and not only the same state class, proves that a
        // fresh letter was sent.
        await("new letter") { flow.state.let { it is AuthFlowState.ParentCode && it.challenge.id != first } }

        // As MainActivity routes the intent and the content hands the command to the flow.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(server.lastEmailLink("papa@example.com")))
        val router = AuthLinkRouter(BuildConfig.AUTH_LINK_HOST)
        // dataString is the whole URI; accept returns true for a verify link on AUTH_LINK_HOST,
        // and take hands back its challenge id and token.
        assertTrue(router.accept(intent.dataString))
        val link = router.take() as AuthLinkCommand.VerifyEmail
        // Passing the link's challenge and token straight to the flow replaces typing the code and
        // moves it to the name step.
        flow.onEmailLink(link.challengeId, link.token)
        await("name step") { flow.state is AuthFlowState.ParentName }
        assertTrue("Как к вам обращаться?" in ui.texts())
    }
}
