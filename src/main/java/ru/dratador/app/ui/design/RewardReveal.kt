package ru.dratador.app.ui.design

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

/**
 * The reward-reveal surface: the quest's reward item presented on a glass surface. The art's
 * opacity and scale ease in together over [REVEAL_MILLIS]; with reduced motion (the explicit
 * parameter, defaulting to the ambient [LocalReducedMotion]) the reveal happens at once.
 *
 * When the [worn] slot is supplied, the revealed [content] owns the full column width while the
 * worn item is previewed in a small inset of [INSET_SIDE] in the art's bottom-end corner, cropped
 * with [cropFor] and marked with [markerIn] from [wornBounds]. A null [worn] renders the reward art
 * alone.
 *
 * @param title the heading above the art.
 * @param itemName the item name shown beneath the art.
 * @param onEquip called when the equip button is pressed.
 * @param onSkip called when the skip button is pressed.
 * @param reducedMotion overrides the ambient preference (defaults to [LocalReducedMotion]).
 * @param worn the worn-item preview slot; null renders no inset.
 * @param wornBounds the worn item's bounds used for the inset crop and marker.
 * @param content the reward-art slot.
 */
@Composable
fun RewardReveal(
    title: String,
    itemName: String,
    onEquip: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
    reducedMotion: Boolean = LocalReducedMotion.current,
    worn: @Composable (() -> Unit)? = null,
    wornBounds: AvatarBounds? = null,
    content: @Composable () -> Unit,
) {
    // Reveal once: the art starts hidden and settles when the flag flips to true. With reduced
    // motion the flag starts true and the tween has no duration, so the settled state shows at once.
    var revealed by remember { mutableStateOf(reducedMotion) }
    // This runs again when reducedMotion changes. Because it only ever sets the flag to true, the
    // art never hides again after the first reveal.
    LaunchedEffect(reducedMotion) { revealed = true }
    val revealProgress by animateFloatAsState(
        targetValue = if (revealed) 1f else 0f,
        animationSpec = tween(durationMillis = if (reducedMotion) 0 else REVEAL_MILLIS),
        label = "reward-reveal",
    )
    // Alpha eases from 0.4 to 1 rather than from 0, so the art stays faintly visible before the
    // reveal. At progress 0.5 it is 0.4 + 0.3 = 0.7.
    val revealAlpha = 0.4f + revealProgress * 0.6f
    // Scale grows from 0.88 to 1. At progress 0.5 it is 0.88 + 0.06 = 0.94, so the art settles at
    // its natural size only when progress reaches 1.
    val revealScale = 0.88f + revealProgress * 0.12f

    GlassSurface(
        modifier = modifier.fillMaxWidth().testTag("reward-reveal"),
    ) {
        Column(
            // Scrollable as a whole so the art, inset and actions still fit on a small screen.
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = title, style = MaterialTheme.typography.headlineSmall)
            // The reward art owns the column width, capped in height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ART_HEIGHT)
                    .scale(revealScale)
                    .alpha(revealAlpha),
                contentAlignment = Alignment.Center,
            ) {
                // The content is drawn first, so the inset, declared later in the same Box, sits
                // on top of the art.
                content()
                // The worn item as a small inset in the corner of the art.
                if (worn != null) {
                    val insetDensity = LocalDensity.current
                    val insetPx = with(insetDensity) { INSET_SIDE.toPx() }
                    // The crop depends on the inset's pixel side, so it is worked out again
                    // whenever the density changes.
                    val crop = cropFor(wornBounds, insetPx, SHIPPED_CANVAS_PX)
                    // Scale and shift the worn canvas so the cropped region fills the inset.
                    val avatarLayerBlock: GraphicsLayerScope.() -> Unit = remember(crop, insetPx) {
                        {
                            // Both axes use the same factor, so the worn canvas keeps its aspect
                            // ratio inside the square inset.
                            scaleX = crop.scale
                            scaleY = crop.scale
                            // The shift is measured in inset pixels after scaling, so the crop
                            // centre lands on the inset centre. A centreX of 0.75 at scale 2 on an
                            // 88-pixel inset moves the layer left by 0.25 × 2 × 88 = 44 pixels. A
                            // centre of 0.5 gives no shift.
                            translationX = -(crop.centerX - 0.5f) * crop.scale * insetPx
                            translationY = -(crop.centerY - 0.5f) * crop.scale * insetPx
                        }
                    }
                    // The inset is placed inside the scaled and faded art box, so it reveals along
                    // with the art.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(INSET_SIDE)
                            .clip(RoundedCornerShape(QuestTokens.radius))
                            .background(MaterialTheme.colorScheme.surface)
                            .border(
                                1.dp,
                                MaterialTheme.colorScheme.onSurface
                                    .copy(alpha = QuestTokens.glassBorderAlpha),
                                RoundedCornerShape(QuestTokens.radius),
                            )
                            .testTag("reward-inset"),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The layer is drawn from the inset's full size with a top-start anchor,
                        // so the translation in the layer block is applied against a fixed origin.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer(avatarLayerBlock),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            worn()
                        }
                        // A circle marking where the item sits within the crop.
                        val marker = markerIn(wornBounds, crop)
                        // With no marker, the inset shows only the cropped worn canvas.
                        if (marker != null) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .offset(
                                        x = (marker.x - marker.diameter / 2f) * INSET_SIDE.value.dp,
                                        y = (marker.y - marker.diameter / 2f) * INSET_SIDE.value.dp,
                                    )
                                    .size((marker.diameter * INSET_SIDE.value).dp)
                                    .border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                                    .testTag("reward-inset-marker"),
                            )
                        }
                    }
                }
            }
            // The item name again, beneath the art.
            Text(text = itemName, style = MaterialTheme.typography.titleMedium)

            Button(
                onClick = onEquip,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .testTag("reward-equip"),
                content = RewardRevealSingletons.equipButtonLabel,
            )
            // This button also gets the 48dp minimum height, because a text button can otherwise
            // be shorter.
            TextButton(
                onClick = onSkip,
                modifier = Modifier
                    .defaultMinSize(minHeight = 48.dp)
                    .testTag("reward-skip"),
                content = RewardRevealSingletons.skipButtonLabel,
            )
        }
    }
}

/** The reveal ease duration (ms) when motion is allowed. */
private const val REVEAL_MILLIS: Int = 320

/** The height of the reward art box. */
private val ART_HEIGHT = 200.dp

/** The side of the worn-item inset. */
private val INSET_SIDE = 88.dp

/** The shipped canvas side in pixels, passed to the inset crop. */
private const val SHIPPED_CANVAS_PX = 512f
