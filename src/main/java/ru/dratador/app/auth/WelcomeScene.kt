/*
 * Shows the welcome step of sign-in: a muted intro film, or a still poster, behind a panel holding
 * the sign-in choices. WelcomeScene works out the presentation from the view-model's completed
 * flag, reduced motion and two local flags, and passes callbacks down that update those flags.
 * WelcomeBackdrop stacks the player, a poster that crossfades away and a tap overlay.
 * WelcomeFilmPlayer owns an ExoPlayer that is tied to the composition and the lifecycle. While the
 * film plays, the panel stays hidden until a tap, the film ends, playback fails or seven seconds
 * pass.
 */
package ru.dratador.app.auth

import android.net.Uri
import android.view.LayoutInflater
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import ru.dratador.app.R
import ru.dratador.app.ui.design.LocalReducedMotion

/** Через это время элементы управления показываются, даже если ролик ещё идёт. */
private const val FILM_CONTROLS_SAFETY_MS = 7_000L

@Composable
fun WelcomeScene(viewModel: AuthFlowViewModel) {
    val filmCompleted by viewModel.welcomeFilmCompleted.collectAsState()
    val reducedMotion = LocalReducedMotion.current
    // Both local flags use plain remember, so they hold across recompositions but are lost when
    // the scene leaves composition.
    var playbackFailed by remember { mutableStateOf(false) }
    var filmEnded by remember { mutableStateOf(false) }
    // The third argument is always false here, and local end of film is folded into the first
    // argument.
    val presentation = WelcomePlaybackPolicy.presentation(
        filmCompleted && !filmEnded,
        reducedMotion,
        false,
        playbackFailed,
    )

    val hapticFeedback = LocalHapticFeedback.current
    // This flag alone decides whether the player and the tap overlay exist and whether the panel
    // may be hidden.
    val filmPlaying = presentation == WelcomePresentation.Film
    var controlsRevealed by remember { mutableStateOf(false) }
    // The effect is keyed on filmPlaying, so a new seven-second wait starts each time it turns
    // true. If it turns false first, the coroutine is cancelled. No shown code ever sets
    // controlsRevealed back to false.
    LaunchedEffect(filmPlaying) {
        if (filmPlaying) {
            delay(FILM_CONTROLS_SAFETY_MS)
            controlsRevealed = true
        }
    }

    // The panel is shown when no film plays, or once controlsRevealed has been set by a tap, the
    // end of the film, a playback error or the timeout.
    AuthScaffold(
        title = "Откройте портал в семейный квест",
        eyebrow = "Приключения начинаются дома",
        backgroundContent = {
            WelcomeBackdrop(
                playFilm = filmPlaying,
                reducedMotion = reducedMotion,
                onTap = { controlsRevealed = true },
                onCompleted = {
                    filmEnded = true
                    controlsRevealed = true
                    viewModel.markWelcomeFilmCompleted()
                },
                onPlaybackFailed = {
                    playbackFailed = true
                    controlsRevealed = true
                    viewModel.markWelcomeFilmCompleted()
                },
            )
        },
        panelMaxHeightFraction = 0.72f,
        panelVisible = !filmPlaying || controlsRevealed,
        content = {
            AuthBrandLockup()

            Text(
                text = "Задания, награды и маленькие победы складываются в одну историю",
                color = Color.White.copy(alpha = 0.74f),
            )

            AuthPrimaryButton(
                label = "Создать семейную КвестКарту",
                onClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.Confirm)
                    viewModel.chooseParent()
                },
            )

            AuthQuietAction(
                label = "У меня есть приглашение",
                onClick = viewModel::chooseChild,
            )

            if (presentation == WelcomePresentation.Film) {
                // Skip touches only the view-model flag, so whether the film stops depends on how
                // WelcomePlaybackPolicy reads that flag.
                AuthQuietAction(
                    label = "Пропустить ролик",
                    onClick = viewModel::markWelcomeFilmCompleted,
                )
            }
        },
    )
}

@Composable
private fun WelcomeBackdrop(
    playFilm: Boolean,
    reducedMotion: Boolean,
    onTap: () -> Unit,
    onCompleted: () -> Unit,
    onPlaybackFailed: () -> Unit,
) {
    // Keyed on playFilm, so each start or stop of the film resets the flag and the poster stays
    // opaque until a new first frame arrives.
    var firstFrameShown by remember(playFilm) { mutableStateOf(false) }
    // For example, with playFilm true and a frame already rendered, the target is 0 and the poster
    // fades over 220 ms, or at once under reduced motion. In any other case the target is 1, so
    // the poster covers the player, which is never blank.
    val posterAlpha by animateFloatAsState(
        targetValue = if (playFilm && firstFrameShown) 0f else 1f,
        animationSpec = if (reducedMotion) snap() else tween(220),
        label = "welcome-poster-crossfade",
    )
    // The interaction source is remembered so the clickable keeps the same source across
    // recompositions. A null indication means the tap shows no ripple.
    val source = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws its children in order, so the player goes first and the poster is drawn above
        // it.
        if (playFilm) {
            WelcomeFilmPlayer(
                onFirstFrame = { firstFrameShown = true },
                onCompleted = onCompleted,
                onPlaybackFailed = onPlaybackFailed,
            )
        }
        Image(
            painter = painterResource(R.drawable.onboarding_welcome),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = posterAlpha }
                .testTag("welcome-poster"),
            alignment = Alignment.TopCenter,
            contentScale = ContentScale.Crop,
        )
        // Added last so that it sits above the poster and receives taps, and only while the film
        // plays.
        if (playFilm) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(
                        interactionSource = source,
                        indication = null,
                        onClickLabel = "Показать вход",
                        onClick = onTap,
                    )
                    .testTag("welcome-backdrop"),
            )
        }
    }
}

@Composable
private fun WelcomeFilmPlayer(
    onFirstFrame: () -> Unit,
    onCompleted: () -> Unit,
    onPlaybackFailed: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // These wrappers let the listener call the latest callbacks without restarting the effect,
    // which would release the player.
    val currentOnFirstFrame by rememberUpdatedState(onFirstFrame)
    val currentOnCompleted by rememberUpdatedState(onCompleted)
    val currentOnPlaybackFailed by rememberUpdatedState(onPlaybackFailed)
    // One player per context. It is muted and set not to repeat, so STATE_ENDED is reached and
    // onCompleted fires at the end of the first run. The URI points at a raw resource in this
    // app's own package.
    val player = remember(context) {
        ExoPlayer.Builder(context)
            .build()
            .apply {
                volume = 0f
                repeatMode = Player.REPEAT_MODE_OFF
                setMediaItem(
                    MediaItem.fromUri(
                        Uri.parse("android.resource://${context.packageName}/${R.raw.welcome_portal}"),
                    ),
                )
            }
    }

    // Leaving composition or changing a key runs onDispose, which releases the player.
    DisposableEffect(player, owner) {
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() = currentOnFirstFrame()

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) currentOnCompleted()
            }

            override fun onPlayerError(error: PlaybackException) = currentOnPlaybackFailed()
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // prepare is called only from STATE_IDLE, which covers the first start.
                    // Otherwise play just resumes from the position where ON_STOP paused it.
                    if (player.playbackState == Player.STATE_IDLE) player.prepare()
                    player.play()
                }
                Lifecycle.Event.ON_STOP -> player.pause()
                else -> Unit
            }
        }
        player.addListener(listener)
        owner.lifecycle.addObserver(lifecycleObserver)
        // This covers the case where the owner is already started when the effect runs.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            player.prepare()
            player.play()
        }
        // The observer and the listener are removed before release, so no lifecycle event or
        // player callback reaches a released player.
        onDispose {
            owner.lifecycle.removeObserver(lifecycleObserver)
            player.removeListener(listener)
            player.release()
        }
    }

    // The layout is inflated and cast to PlayerView, so its root must be a PlayerView. The update
    // step reassigns the player, so the view follows the remembered instance if the context
    // changes.
    AndroidView(
        modifier = Modifier
            .fillMaxSize()
            .semantics { contentDescription = "Анимация семейного квеста" }
            .testTag("welcome-film"),
        factory = { viewContext ->
            val playerView = LayoutInflater.from(viewContext)
                .inflate(R.layout.welcome_player_view, null, false) as PlayerView
            playerView.player = player
            playerView
        },
        update = { playerView -> playerView.player = player },
    )
}
