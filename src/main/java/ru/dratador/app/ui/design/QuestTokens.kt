package ru.dratador.app.ui.design

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared spacing, radius, glass-surface and card tokens. */
object QuestTokens {
    /**
     * Spacing grows in 4dp steps: 4, 8, 12, 16, 20.
     */
    val space1 = 4.dp
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space5 = 20.dp

    /** Default corner radius. */
    val radius = 20.dp

    /** Content-card corner radius. */
    val cardRadius = 28.dp

    /**
     * Alphas are fractions from 0 to 1, not percentages.
     */
    val glassBorderAlpha = 0.14f
    val glassAlpha = 0.82f
    val floatingAlpha = 0.97f
    val floatingTintAlpha = 0.95f
    val floatingSheen = 0.07f
    /**
     * This is the vertical room kept clear for floating surfaces.
     */
    val floatingClearance = 132.dp
    val floatingHighlightAlpha = 0.22f

    /** Text colours on cards. */
    val onCard = Color.White
    /**
     * This is the muted text colour, white at 72% opacity.
     */
    val onCardMuted = Color.White.copy(alpha = 0.72f)

    /** Card-front gradient for the starter set. */
    val starterCardGradient = listOf(
        Color(0xFF5B36E8),
        Color(0xFF152A63),
        Color(0xFF087E86),
    )
}

/** Whether motion should be reduced. Defaults to false. */
val LocalReducedMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Whether the floating header is shown, as state a screen can read and write. Defaults to false. */
val LocalFloatingHeaderShown: ProvidableCompositionLocal<MutableState<Boolean>> =
    staticCompositionLocalOf { mutableStateOf(false) }
