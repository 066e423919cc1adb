/*
 * Reads system accessibility settings and supplies a card entry animation. appear drives an
 * Animatable from 0 to 1, mapped to opacity and a downward offset in a graphics layer; when
 * disabled or LocalReducedMotion is true it jumps straight to 1.
 */
package ru.dratador.app.ui.design

import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext

/**
 * Длительность и высота подъёма «появления» — короткие и отзывчивые.
 */
private const val APPEAR_MILLIS = 220
/**
 * Start offset in pixels; at progress 0.5 the card sits 12 px low.
 */
private const val APPEAR_RISE = 24f

/**
 * Включена ли настройка «Удалить анимации» (масштаб длительности анимаций
 * равен 0 в системных параметрах).
 */
@Composable
fun systemReducedMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    return remember(resolver) {
        // Read once per resolver; a missing setting defaults to 1, counting as animations on.
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}

/**
 * Включён ли скринридер (режим исследования касанием).
 */
@Composable
fun systemScreenReader(): Boolean {
    val manager = LocalContext.current.getSystemService(Context.ACCESSIBILITY_SERVICE)
        as? AccessibilityManager
    // A missing accessibility service yields false.
    return manager?.isTouchExplorationEnabled == true
}

/**
 * «Появление» карточки: короткая проявка снизу. Под «Удалить анимации»
 * карточка появляется сразу.
 */
fun Modifier.appear(enabled: Boolean = true): Modifier = composed {
    val animate = enabled && !LocalReducedMotion.current
    // The start value is fixed at first composition; later switches are handled by the effect.
    val progress = remember { Animatable(if (animate) 0f else 1f) }
    LaunchedEffect(animate) {
        if (animate) {
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(APPEAR_MILLIS, easing = FastOutSlowInEasing),
            )
        } else {
            progress.snapTo(1f)
        }
    }
    graphicsLayer {
        alpha = progress.value
        // Progress 0.25 gives alpha 0.25 and an offset of 18 px.
        translationY = (1f - progress.value) * APPEAR_RISE
    }
}
