/*
 * Provides translucent rounded "glass" containers for Compose. A HazeState from rememberBackdrop
 * must be attached with recordBackdrop to the content behind the glass, and the same state is
 * passed to FloatingSurface. FloatingSurface blurs that content when it can and otherwise falls
 * back to a gradient fill. GlassSurface never blurs and draws a flat translucent surface colour.
 */
package ru.dratador.app.ui.design

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState

/** Записываемый бэкдроп: содержимое под стеклом, которое размывает [FloatingSurface]. */
@Composable
fun rememberBackdrop(): HazeState = rememberHazeState()

/**
 * Marks this layer as what a FloatingSurface with the same state blurs, so it has to sit behind
 * that surface.
 */
fun Modifier.recordBackdrop(state: HazeState): Modifier = hazeSource(state)

/**
 * «Стекло» переднего плана: размытие бэкдропа (24dp) с тонировкой и яркой гранью.
 * Без бэкдропа или на API<31 — мягкий полупрозрачный градиент без настоящего размытия.
 */
@Composable
fun FloatingSurface(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    backdrop: HazeState? = null,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(QuestTokens.radius)
    val scheme = MaterialTheme.colorScheme
    // Blends surface toward onSurface by floatingSheen, where 0 gives plain surface and 1 gives
    // onSurface.
    val tint = lerp(scheme.surface, scheme.onSurface, QuestTokens.floatingSheen)
    // Blur needs both a backdrop and API 31 (S) or newer. A null backdrop, or an older device,
    // takes the gradient branch.
    val useBlur = backdrop != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // Clip comes first so the blur or fill keeps the rounded corners. Padding comes last so it
    // insets only the content, not the fill or the border.
    Box(
        modifier = modifier
            .clip(shape)
            .then(
                if (useBlur) {
                    // The non-null assertion holds because useBlur is true only when backdrop is
                    // not null.
                    Modifier.hazeEffect(state = backdrop!!) {
                        blurRadius = 24.dp
                        tints =
                            listOf(HazeTint(tint.copy(alpha = QuestTokens.floatingTintAlpha)))
                    }
                } else {
                    // The gradient runs from the tint at the top to plain surface at the bottom,
                    // both at floatingAlpha.
                    Modifier.background(
                        Brush.verticalGradient(
                            listOf(
                                tint.copy(alpha = QuestTokens.floatingAlpha),
                                scheme.surface.copy(alpha = QuestTokens.floatingAlpha),
                            ),
                        ),
                    )
                },
            )
            .border(
                1.dp,
                Brush.verticalGradient(
                    listOf(
                        scheme.onSurface.copy(alpha = QuestTokens.floatingHighlightAlpha),
                        scheme.onSurface.copy(alpha = QuestTokens.glassBorderAlpha),
                    ),
                ),
                shape,
            )
            .padding(contentPadding),
    ) { content() }
}

/**
 * «Стекло» без размытия: полупрозрачная поверхность с тонкой гранью.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    alpha: Float = QuestTokens.glassAlpha,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(QuestTokens.radius)
    // The alpha parameter changes only the fill. The border always uses glassBorderAlpha.
    Box(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = alpha))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = QuestTokens.glassBorderAlpha), shape)
            .padding(contentPadding),
    ) { content() }
}
