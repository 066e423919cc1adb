/*
 * Runs a chest reward sequence as a small phase machine that moves through SHUT, OPENING, SPINNING
 * and DONE. A LaunchedEffect keyed on the prize advances the phase after timed delays. For an item
 * prize with a non-empty pool it also animates the reel offset until the prize tile sits under the
 * markers. Several animateFloatAsState values derive the chest shake, the opening pulse and the
 * landing burst from the current phase. A tap on the surface before DONE sets DONE directly, and
 * the effect re-checks the phase after each delay so it stops advancing. Reel draws the clipped
 * horizontal strip of tiles shifted by that offset.
 */
package ru.dratador.app.ui.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.sin

/**
 * Wait before opening when the animated clip exists, in ms; it replaces the shake wait, and no
 * separate open wait follows it.
 */
private const val CLIP_MILLIS = 2400
private const val OPEN_MILLIS = 260
/**
 * Number of pool tiles placed before the prize, which also makes it the prize's index in the strip
 * and the number of tiles the reel travels.
 */
private const val REEL_RUN = 18
/**
 * Pool tiles placed after the prize, so the area to the right of the landed tile is still filled.
 */
private const val REEL_TAIL = 6
private const val SHAKE_MILLIS = 420
private const val SPIN_MILLIS = 1500
/**
 * Width of one reel tile and also the distance the offset moves per tile.
 */
private val TILE = 104.dp
private val REEL_HEIGHT = 92.dp
private val CHEST_SIZE = 168.dp

/**
 * The chest reward ceremony: the chest shakes (or plays its animated opening clip), opens, and
 * for an item prize a reel of pool tiles spins and lands on the prize before the result and its
 * actions are shown. With reduced motion the result is shown at once.
 * Only the reel offset is an `Animatable<Float>`; scale, alpha and rotation are applied in
 * `graphicsLayer`.
 */
@Composable
fun ChestReveal(
    rarity: Rarity,
    prize: ChestPrize,
    pool: List<ReelTile>,
    tileArt: @Composable (ReelTile, Modifier) -> Unit,
    onEquip: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    reducedMotion: Boolean = LocalReducedMotion.current,
) {
    // Keyed on prize, so a new prize starts the sequence again; with reduced motion the phase
    // starts at DONE and the effect returns at once, so nothing animates.
    var phase by remember(prize) {
        mutableStateOf(if (reducedMotion) RevealPhase.DONE else RevealPhase.SHUT)
    }
    // Reel offset in pixels, reset to 0 for each new prize.
    val offset = remember(prize) { Animatable(0f) }
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    // Example with a pool of 5: indices 0..17 cycle pool[0..4], the prize sits at 18, and the tail
    // starts at pool[(0+18)%5] = pool[3], then pool[4], pool[0], pool[1], pool[2], pool[3]. That
    // gives 25 tiles. A coin prize or an empty pool gives no strip.
    val reelTiles = remember(prize, pool) {
        if (prize is ChestPrize.Item && pool.isNotEmpty()) {
            val start = List(REEL_RUN) { pool[it % pool.size] }
            val tail = List(REEL_TAIL) { pool[(it + REEL_RUN) % pool.size] }
            start + ReelTile(prize.id, prize.name) + tail
        } else {
            emptyList()
        }
    }
    // Equals the prize's index in reelTiles (18), so targeting landIndex tiles centres the prize.
    val landIndex = if (reelTiles.isEmpty()) 0 else REEL_RUN
    // Lowercased with Locale.ROOT so the asset name does not change with the device locale.
    val artName = "chest_${rarity.id.lowercase(Locale.ROOT)}_opening"
    val animatedArtAvailable = isAnimatedArtAvailable(artName)
    // Same conditions that make reelTiles non-empty, plus motion allowed, so a spin never runs on
    // an empty strip.
    val spins = !reducedMotion && prize is ChestPrize.Item && pool.isNotEmpty()
    // The reel appears when the spin starts and stays visible after landing.
    val spinningOnStrip =
        spins && (phase == RevealPhase.SPINNING || phase == RevealPhase.DONE)
    // Restarts when the prize, the reduced-motion flag or clip availability change, and each
    // restart puts the phase back to SHUT.
    LaunchedEffect(prize, reducedMotion, animatedArtAvailable) {
        if (reducedMotion) return@LaunchedEffect
        phase = RevealPhase.SHUT
        // Waits 2400 ms for the clip, or 420 ms for the static chest's shake.
        delay(
            if (animatedArtAvailable) {
                CLIP_MILLIS.toLong()
            } else {
                SHAKE_MILLIS.toLong()
            },
        )
        // Only advances if still SHUT, so a skip tap that already set DONE is not overwritten.
        if (phase == RevealPhase.SHUT) {
            phase = RevealPhase.OPENING
        }
        // With static art, waits 260 ms so the opening pulse (chestBurst, also OPEN_MILLIS long)
        // can play. With the clip there is no extra wait.
        if (!animatedArtAvailable) {
            delay(OPEN_MILLIS.toLong())
        }
        // Stops here if the phase was changed during the waits, so neither the spin nor the haptic
        // starts after a skip.
        if (phase != RevealPhase.OPENING) return@LaunchedEffect
        if (!spins) {
            phase = RevealPhase.DONE
            return@LaunchedEffect
        }
        phase = RevealPhase.SPINNING
        // Example: at density 2, a tile is 208 px, so the target is 18 × 208 = 3744 px.
        val tilePx = with(density) { TILE.toPx() }
        offset.animateTo(
            targetValue = landIndex * tilePx,
            animationSpec = tween(
                durationMillis = SPIN_MILLIS,
                // Slows down into the landing tile.
                easing = FastOutSlowInEasing,
            ),
        )
        // Runs only after animateTo returns; if the effect is cancelled mid-spin, the coroutine
        // ends with a CancellationException and skips this. A tap during SPINNING sets DONE early,
        // and the Reel then shows the landed position directly. This animation still runs to its
        // end, fires the haptic and sets DONE again.
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        phase = RevealPhase.DONE
    }
    // Landing burst over the reel, and the chest's shake and opening pulse.
    val landBurst by
        animateFloatAsState(
            targetValue = if (phase == RevealPhase.DONE) 1.8f else 0.6f,
            animationSpec = tween(420, easing = FastOutSlowInEasing),
            label = "reel-land-burst",
        )
    // The burst scale grows from 0.6 to 1.8 over 420 ms while its alpha falls from 1 to 0 over 620
    // ms, so it expands and fades after landing.
    val landBurstAlpha by
        animateFloatAsState(
            targetValue = if (phase == RevealPhase.DONE) 0f else 1f,
            animationSpec = tween(620),
            label = "reel-land-burst-alpha",
        )
    // Sits at 1 throughout SHUT and decays to 0 over 420 ms once the phase leaves SHUT; that decay
    // is what drives the wobble.
    val chestShake by
        animateFloatAsState(
            targetValue = if (phase == RevealPhase.SHUT) 1f else 0f,
            animationSpec = tween(SHAKE_MILLIS),
            label = "chest-shake",
        )
    // Rises from 0 to 1 over OPEN_MILLIS when the chest leaves SHUT and feeds the scale pulse.
    val chestBurst by
        animateFloatAsState(
            targetValue = if (phase == RevealPhase.SHUT) 0f else 1f,
            animationSpec = tween(OPEN_MILLIS),
            label = "chest-burst",
        )

    // Until the result is shown, tapping the surface skips straight to it.
    val clipSkip = if (phase == RevealPhase.DONE) {
        // No skip handler once DONE, leaving taps to the result buttons.
        Modifier
    } else {
        // Remembered only while this branch is composed; a new source is created if the sequence
        // leaves DONE again.
        val clipTap = remember { MutableInteractionSource() }
        Modifier.clickable(
            interactionSource = clipTap,
            indication = null,
            onClickLabel = "Показать награду",
            onClick = { phase = RevealPhase.DONE },
        )
    }
    GlassSurface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("chest-reveal")
            .then(clipSkip),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = rarity.displayName,
                color = rarity.frame,
                style = MaterialTheme.typography.labelLarge,
            )
            // An item prize in DONE replaces the chest with its own art; a coin prize keeps the
            // open chest above the amount.
            val prizeOnChest = phase == RevealPhase.DONE && prize is ChestPrize.Item
            if (!prizeOnChest) {
                // The chest stays until an item prize takes its place.
                Box(Modifier.size(CHEST_SIZE), contentAlignment = Alignment.Center) {
                    // The clip shows only while SHUT; when the phase reaches OPENING, the static
                    // art is drawn in its open state.
                    if (animatedArtAvailable && phase == RevealPhase.SHUT) {
                        // The opening clip plays while the chest is shut; afterwards the static
                        // art takes over.
                        AnimatedArt(artName, Modifier.size(CHEST_SIZE), ChestRevealSingletons.animatedChestFallback)
                    } else {
                        ChestImage(
                            rarity = rarity,
                            open = phase != RevealPhase.SHUT,
                            modifier = Modifier
                                .size(CHEST_SIZE)
                                .graphicsLayer {
                                    // The animated clip carries its own motion, so shake and
                                    // pulse apply only to the static art.
                                    if (!animatedArtAvailable) {
                                        // At the constant value 1 this is a fixed tilt of sin(18)
                                        // × 4 degrees. As chestShake decays from 1 to 0, the
                                        // argument sweeps 18 radians, close to three swings of up
                                        // to ±4 degrees, ending at 0.
                                        rotationZ = if (chestShake > 0f) {
                                            sin(chestShake * 18f) * 4f
                                        } else {
                                            0f
                                        }
                                        // Brief pulse while opening, peaking midway.
                                        val pulse = chestBurst * 0.06f * (1f - chestBurst) * 4f
                                        // The pulse equals 0.24·b·(1−b), which is 0 at both ends;
                                        // at b = 0.5 it is 0.24 × 0.25 = 0.06, giving a scale of
                                        // 1.06.
                                        scaleX = 1f + pulse
                                        scaleY = 1f + pulse
                                    }
                                },
                        )
                    }
                }
            }
            // Shown only when spins is true, so a coin prize or an empty pool never draws a reel.
            if (spinningOnStrip) {
                Box(
                    contentAlignment = Alignment.Center,
                ) {
                    // Once landed, the reel stays pinned on the prize tile.
                    Reel(
                        tiles = reelTiles,
                        offsetPx = if (phase == RevealPhase.DONE) {
                            // In DONE, the offset is computed directly instead of read from the
                            // Animatable, so a skipped spin still shows the prize under the
                            // markers.
                            landIndex * with(density) { TILE.toPx() }
                        } else {
                            offset.value
                        },
                        rarity = rarity,
                        landIndex = landIndex,
                        tileArt = tileArt,
                    )
                    // Composed only in DONE; the burst's scale and alpha animations begin from
                    // their pre-DONE values at that moment.
                    if (phase == RevealPhase.DONE) {
                        TokenArt(
                            "reel_land_burst",
                            null,
                            Modifier
                                .size(REEL_HEIGHT)
                                .graphicsLayer {
                                    scaleX = landBurst
                                    scaleY = landBurst
                                    alpha = landBurstAlpha
                                },
                            ChestRevealSingletons.landBurstFallback,
                        )
                    }
                }
            }
            if (phase == RevealPhase.DONE) {
                // An item prize shows its art, its name, an equip action and a skip action; coins
                // show the amount and a single close action.
                when (prize) {
                    is ChestPrize.Item -> {
                        // The prize's own art, drawn with the same tileArt as the reel.
                        Box(
                            Modifier.size(CHEST_SIZE).testTag("chest-prize-art"),
                            contentAlignment = Alignment.Center,
                        ) { tileArt(ReelTile(prize.id, prize.name), Modifier.fillMaxSize()) }
                        Text(
                            text = prize.name,
                            style = MaterialTheme.typography.titleLarge,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.testTag("chest-prize"),
                        )
                        Button(
                            onClick = onEquip,
                            modifier = Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = 48.dp)
                                .testTag("chest-equip"),
                            content = ChestRevealSingletons.equipButtonLabel,
                        )
                        // Keeps the 48 dp minimum touch height.
                        TextButton(
                            onClick = onClose,
                            modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                            content = ChestRevealSingletons.skipButtonLabel,
                        )
                    }
                    is ChestPrize.Coins -> {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CrystalArt(null, Modifier.size(28.dp))
                            // Shows the amount with a plus sign, e.g. 50 becomes "+50".
                            Text(
                                text = "+${prize.amount}",
                                style = MaterialTheme.typography.titleLarge,
                                modifier = Modifier
                                    .padding(start = QuestTokens.space2)
                                    .testTag("chest-prize"),
                            )
                        }
                        Button(
                            onClick = onClose,
                            modifier = Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = 48.dp)
                                .testTag("chest-close"),
                            content = ChestRevealSingletons.closeButtonLabel,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the tile strip inside a clipped full-width box of REEL_HEIGHT, with the two markers over
 * its centre. offsetPx is measured in pixels from the position where tile 0 is centred.
 */
@Composable
private fun Reel(
    tiles: List<ReelTile>,
    offsetPx: Float,
    rarity: Rarity,
    landIndex: Int,
    tileArt: @Composable (ReelTile, Modifier) -> Unit,
) {
    // Tile 0 starts centred under the marker; an offset of n tiles centres tile n.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(REEL_HEIGHT)
            .clipToBounds()
            .testTag("chest-reel"),
        contentAlignment = Alignment.CenterStart,
    ) {
        val tilePx = with(LocalDensity.current) { TILE.toPx() }
        // Example: with maxWidth 1000 px and a 208 px tile, this is 500 − 104 = 396. With offsetPx
        // = 3744 the row sits at 396 − 3744 = −3348, which puts tile 18's left edge at 396 so that
        // it is centred.
        val startOffsetPx = constraints.maxWidth / 2f - tilePx / 2f
        Row(
            modifier = Modifier
                // unbounded: the strip of tiles is wider than the reel itself.
                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                .offset { IntOffset((startOffsetPx - offsetPx).toInt(), 0) }
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tile widths are required to be exactly TILE regardless of constraints, so the step
            // between tiles matches the TILE-based offset arithmetic.
            tiles.forEachIndexed { index, tile ->
                Box(
                    modifier = Modifier
                        .requiredWidth(TILE)
                        .height(REEL_HEIGHT)
                        .padding(QuestTokens.space1)
                        .clearAndSetSemantics {
                            // Replaces each tile art's semantics with only a test tag, marking the
                            // tile at landIndex as "reel-landed".
                            testTag = if (index == landIndex) "reel-landed" else "reel-tile"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(REEL_HEIGHT - QuestTokens.space2)
                            .background(
                                brush = Brush.verticalGradient(
                                    listOf(
                                        rarity.frame.copy(alpha = 0.22f),
                                        rarity.frame.copy(alpha = 0.06f),
                                    ),
                                ),
                                shape = RoundedCornerShape(QuestTokens.radius),
                            )
                            .border(
                                width = 2.dp,
                                color = rarity.frame.copy(alpha = 0.5f),
                                shape = RoundedCornerShape(QuestTokens.radius),
                            )
                            .padding(QuestTokens.space2),
                        contentAlignment = Alignment.Center,
                    ) {
                        tileArt(tile, Modifier.fillMaxSize())
                    }
                }
            }
        }
        // Markers above and below the centre tile, the lower one turned around.
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
            // Fixed to REEL_HEIGHT with SpaceBetween, which pushes one marker to the top edge and
            // the other to the bottom edge.
            Column(
                modifier = Modifier.height(REEL_HEIGHT),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The trailing lambda passed here draws a 2 dp bar in the rarity frame colour.
                TokenArt(
                    "reel_marker",
                    null,
                    Modifier.size(20.dp).testTag("reel-marker"),
                ) {
                    Box(
                        Modifier
                            .width(2.dp)
                            .height(20.dp)
                            .background(rarity.frame),
                    )
                }
                // Rotated 180 degrees to point back at the centre; only the upper marker carries
                // the "reel-marker" tag.
                TokenArt(
                    "reel_marker",
                    null,
                    Modifier.size(20.dp).graphicsLayer { rotationZ = 180f },
                ) {
                    Box(
                        Modifier
                            .width(2.dp)
                            .height(20.dp)
                            .background(rarity.frame),
                    )
                }
            }
        }
    }
}
