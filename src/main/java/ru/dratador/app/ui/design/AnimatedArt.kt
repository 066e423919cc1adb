package ru.dratador.app.ui.design

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Decorative animated art: plays the named animated drawable once in an
 * [ImageView]. A missing asset or a platform below API 28 shows [fallback] instead.
 *
 * The animation decodes through the platform ImageDecoder (API 28+).
 */
@Composable
fun AnimatedArt(
    name: String,
    modifier: Modifier = Modifier,
    /** Shown in place of the motion: pre-28, or no asset. */
    fallback: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val gifRaw = artAsset(name)
    // The version check comes after the lookup, so a missing asset and a pre-28 device both take
    // the same fallback path.
    if (gifRaw == null || Build.VERSION.SDK_INT < 28) {
        fallback()
        return
    }
    // Keyed on the resource id, so decoding runs once per asset, not on every recomposition.
    val drawable = remember(gifRaw) {
        ImageDecoder.decodeDrawable(
            ImageDecoder.createSource(context.resources, gifRaw),
        )
    }
    // Stop the animation when the art leaves the composition.
    DisposableEffect(drawable) {
        // A still image decodes to a non-animated drawable, so the cast can yield null and there
        // is nothing to stop.
        onDispose { (drawable as? AnimatedImageDrawable)?.stop() }
    }
    AndroidView(
        factory = { ctx ->
            ImageView(ctx).apply {
                // The factory runs once per view; starting playback is left to update.
                setImageDrawable(drawable)
            }
        },
        modifier = modifier.testTag("animated-art:$name"),
        update = {
            val animated = drawable as? AnimatedImageDrawable
            if (animated != null && !animated.isRunning) {
                // Single pass: the final frame is the held state.
                animated.repeatCount = 0
                // The repeat count is set before start so that the first play is already a single
                // pass.
                animated.start()
            }
        },
    )
}

/** Whether the animated path will be used — lets a caller size around the motion. */
@Composable
fun isAnimatedArtAvailable(name: String): Boolean =
    artAsset(name) != null && Build.VERSION.SDK_INT >= 28
