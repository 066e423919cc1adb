package ru.dratador.app.ui

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.compositionContext
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import ru.dratador.app.ui.theme.DrataDorTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Composes content in a Robolectric activity and reads its semantics tree (dialogs included),
 * in place of the Compose test rule, whose artifacts the registry here doesn't serve.
 */
class ComposeHarness(
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get(),
) {
    init {
        // AndroidUiDispatcher.Main is process-wide (GlobalSnapshotManager sends snapshot changes on it). A test that
        // ended with its dispatch still queued leaves it marked as scheduled after Robolectric clears the looper,
        // so it would never dispatch again: run that dropped dispatch now.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        (main.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main) as Choreographer.FrameCallback)
            .doFrame(System.nanoTime())
        // Effects run on the main Handler, so their delays follow the looper's clock, not real time.
        // Infinite animations (a popup's position watch among them) end at once, as under the Compose test rule.
        val context = AndroidUiDispatcher.CurrentThread + Dispatchers.Main + object : InfiniteAnimationPolicy {
            // Throwing cancellation ends each infinite operation as soon as it starts.
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException()
        }
        val recomposer = Recomposer(context)
        CoroutineScope(context).launch { recomposer.runRecomposeAndApplyChanges() }
        // Set before setContent, so the content composes on this recomposer and its clock.
        activity.window.decorView.compositionContext = recomposer
    }

    fun show(content: @Composable () -> Unit) {
        activity.setContent { DrataDorTheme(content = content) }
        advance()
    }

    /** Runs the main looper for [millis] of clock time, one frame at least. */
    fun advance(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(millis, 16)))

    /** Lays out the activity's window again: Robolectric reports it gone, so nothing else does after the first pass. */
    fun layout() = roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }

    fun nodes(): List<SemanticsNode> {
        // Dialogs have windows of their own, so their decor views are searched too.
        val views = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView }
        // Unmerged semantics, so tags and texts on inner nodes are found on their own.
        return views.flatMap(::roots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    /** Runs the main looper, laying out and sending state writes made elsewhere, until [done] (15 s at most). */
    fun until(what: String, done: ComposeHarness.() -> Boolean): ComposeHarness {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what in ${texts()}" }
            // Compose sends state writes made outside composition from a loop started once per
            // process, on the first test's looper.
            Snapshot.sendApplyNotifications()
            advance(100)
            // Lazy lists compose their items only when laid out.
            layout()
            // The real-time sleep lets other threads make progress between steps.
            Thread.sleep(10)
        }
        return this
    }

    /** The semantics of the popup opened last (a dropdown menu), which has a window of its own. */
    fun popup(): SemanticsNode =
        roots(Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.last()).single().semanticsOwner.unmergedRootSemanticsNode

    /**
     * single() fails on a missing or repeated tag; exists() checks absence.
     */
    fun tagged(tag: String): SemanticsNode = nodes().single { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun exists(tag: String): Boolean = nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Text of the node tagged [tag] and of its descendants. */
    fun textOf(tag: String): String = collect(tagged(tag)).joinToString(" ")

    fun click(tag: String) = clickNode(tagged(tag))

    fun clickText(text: String) = clickNode(
        nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && text in collect(n) },
    )

    private fun clickNode(node: SemanticsNode) {
        // A node whose OnClick has no action throws here; one frame then runs the click's effects.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        advance()
    }

    /**
     * Depth first, a node's own text before its children's.
     */
    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::collect)

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
