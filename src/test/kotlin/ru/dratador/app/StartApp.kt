package ru.dratador.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import backend.BackendStandIn
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.dratador.app.ui.ComposeHarness

/**
 * The start command (README): MainActivity under Robolectric with the backend stand-in up on
 * BuildConfig.API_BASE_URL's port. Prints the texts of the first screen and saves a screenshot of it
 * as target/start-screen.png. Not part of the test suite (its name doesn't end in Test):
 * `mvn -B test -Dtest=StartApp`.
 */
@RunWith(StartApp.Runner::class)
class StartApp {
    /**
     * Robolectric's native graphics (GraphicsMode NATIVE) where Robolectric ships them (Linux x86_64,
     * macOS); elsewhere (Linux arm64) the screenshot is drawn from the screen's semantics instead.
     */
    class Runner(type: Class<*>) : RobolectricTestRunner(type) {
        /**
         * The property is set in the runner's static initialization, before Robolectric starts
         * this class's test.
         */
        companion object {
            /**
             * amd64 and x86_64 are the names the JVM gives the same architecture on different
             * systems; on a Mac, any architecture counts.
             */
            val native = System.getProperty("os.arch") in setOf("amd64", "x86_64") ||
                System.getProperty("os.name").startsWith("Mac")

            init {
                if (native) System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
        }
    }

    @Test
    fun start() {
        // The same port as the app's build uses, as in MainActivityTest.
        val server = BackendStandIn.start(URI(BuildConfig.API_BASE_URL).port)
        try {
            val context = RuntimeEnvironment.getApplication()
            // WorkManager only records work, because its executor runs nothing.
            if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setExecutor {}.build())
            val started = Robolectric.buildActivity(MainActivity::class.java).setup()
            val screen = ComposeHarness(started.get())
            // The session check, then the welcome film's 7 s before its buttons show.
            repeat(100) {
                screen.advance(100)
                screen.layout()
                Thread.sleep(10)
            }
            val texts = screen.texts()
            println("First screen: " + texts.joinToString(" | "))
            val file = File("target/start-screen.png")
            val decor = started.get().window.decorView
            if (Runner.native) {
                // The decor view has its size after `setup()` and the layouts above, so the bitmap
                // matches the screen.
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } else {
                // Each node's box and text at its place on the screen.
                val scale = 2
                // Both the image and every node box are scaled by 2. A 480 × 800 decor, for
                // example, gives a 960 × 1600 image.
                val image = BufferedImage(decor.width * scale, decor.height * scale, BufferedImage.TYPE_INT_RGB)
                val g = image.createGraphics()
                g.color = Color(0x11, 0x17, 0x31)
                g.fillRect(0, 0, image.width, image.height)
                screen.nodes().forEach { node ->
                    val box = node.boundsInRoot
                    g.color = Color(0x8B, 0x7C, 0xFF)
                    g.drawRect((box.left * scale).toInt(), (box.top * scale).toInt(), (box.width * scale).toInt(), (box.height * scale).toInt())
                    g.color = Color.WHITE
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { text ->
                        g.drawString(text.text, (box.left * scale).toInt() + 4, (box.top * scale).toInt() + 16)
                    }
                }
                g.dispose()
                ImageIO.write(image, "png", file)
            }
            println("Screenshot: ${file.absolutePath}" + if (Runner.native) "" else " (drawn from semantics: no native graphics on this platform)")
            // The activity is destroyed before the `finally` stops the server, so it can't call a
            // stopped server.
            started.pause().stop().destroy()
        } finally {
            // The port is freed even when the screen or the file fails.
            server.stop()
        }
    }
}
