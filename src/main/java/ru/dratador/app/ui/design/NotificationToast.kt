/*
 * Shows one received notification as a floating toast: a rarity-coloured art tile, a title and a
 * body, over a glow that only rare and legendary items get. Content and rarity come from
 * `notificationContent`, and the rarity's `frame` colour tints the border, the aura and the
 * fallback icon. Two effects keyed on `notification.id` run the auto-dismiss timer and the
 * entrance fade. A drag gesture moves the card through `offsetX` and `offsetY`, and it either
 * dismisses the toast or springs back on release. Tapping the card calls `onOpen`, and it is the
 * only path to `onOpen`.
 */
package ru.dratador.app.ui.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.delay
import ru.dratador.app.auth.AppNotification
import ru.dratador.app.push.notificationContent
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Плавающий toast полученного уведомления на Glass-поверхности с ореолом редкости;
 * 40dp иконка с рамкой цвета редкости; заголовок 1 строка и тело 2 строки с `…`. Тап — [onOpen];
 * свайп вверх/вбок — [onDismiss]. Авто-исчезновение 4 с (common/uncommon) или 6 с (rare+).
 *
 * При включённом screen reader авто-исчезание отключено, чтобы сообщение оставалось до
 * ручной отмены.
 */
@Composable
fun NotificationToast(
    notification: AppNotification,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    reducedMotion: Boolean = LocalReducedMotion.current,
    backdrop: HazeState? = null,
    screenReader: Boolean = systemScreenReader(),
) {
    // Пользовательская инбоксно-ориентированная копия из контракта payload.
    val content = notificationContent(notification.kind, notification.payload)
    // `rarity` supplies the `frame` colour, while the raw `rarityName` string decides the timing
    // and the aura.
    val rarity = Rarities.of(content.rarity)
    val rarityName = content.rarity
    // rare/legendary держатся на экране дольше.
    val aura = rarityName == "RARE" || rarityName == "LEGENDARY"

    // Авто-исчезание дольше для rare+; пауза на screen reader, приостановка под reduced-motion'ом не нужна.
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    // A new id restarts the timer. Enabling a screen reader cancels the pending delay, and
    // disabling it starts a fresh full delay rather than resuming. `rememberUpdatedState` lets a
    // newer `onDismiss` be called without restarting the countdown.
    LaunchedEffect(notification.id, screenReader) {
        if (screenReader) return@LaunchedEffect
        // A "RARE" notification waits 6000 ms and a "COMMON" one waits 4000 ms.
        delay(if (aura) RARE_MILLIS else PLAIN_MILLIS)
        currentOnDismiss.value()
    }

    // Opacity входа; reduced motion вообще пропускает slide и opacity-анимацию.
    val entrance = remember(notification.id) { Animatable(if (reducedMotion) 1f else 0f) }
    // `snapTo` covers reduced motion being switched on in the middle of an animation, which the
    // initial value of the `Animatable` alone would not handle.
    LaunchedEffect(notification.id, reducedMotion) {
        if (reducedMotion) {
            entrance.snapTo(1f)
        } else {
            // A 220 ms fade-in, which also drives the 24 px slide below.
            entrance.animateTo(1f, tween(durationMillis = 220, easing = FastOutSlowInEasing))
        }
    }

    // Перетаскивание вверх/вбок накапливает смещение; пересечение порога закрывает toast.
    var offsetX by remember(notification.id) { mutableFloatStateOf(0f) }
    // Both offsets are remembered per id, so a replacement notification starts undragged.
    var offsetY by remember(notification.id) { mutableFloatStateOf(0f) }
    // At a density of 2.0 the 48 dp threshold is 96 px.
    val thresholdPx = with(LocalDensity.current) { SWIPE_THRESHOLD.toPx() }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = QuestTokens.space3)
            .testTag("notification-toast")
            .graphicsLayer {
                alpha = entrance.value
                translationX = offsetX
                // Toast съезжает сверху на 24px при входе.
                translationY = offsetY - (1f - entrance.value) * 24f
            }
            .pointerInput(notification.id) {
                // Keying on the id restarts the detector for each new notification. The Y offset
                // is clamped to at most 0, so dragging downward never moves the card.
                detectDragGestures(
                    onDrag = { change, drag ->
                        change.consume()
                        offsetX += drag.x
                        offsetY = (offsetY + drag.y).coerceAtMost(0f)
                    },
                    onDragEnd = {
                        if (abs(offsetX) > thresholdPx || offsetY < -thresholdPx) {
                            currentOnDismiss.value()
                        } else {
                            // The snap back is instant, with no animation.
                            offsetX = 0f
                            offsetY = 0f
                        }
                    },
                )
            },
    ) {
        // The clickable sits inside the draggable Box, so a tap opens the notification while a
        // drag moves the card.
        FloatingSurface(
            modifier = Modifier
                .clickable(role = Role.Button, onClick = onOpen)
                .defaultMinSize(minHeight = 72.dp),
            contentPadding = PaddingValues(0.dp),
            backdrop = backdrop,
        ) {
            // `matchParentSize` sizes the aura to the Row's measured content, so the glow never
            // adds height to the toast.
            Box(Modifier.fillMaxWidth()) {
                // Ореол может расширяться за границей; строка ниже остаётся в нормальном flow toast.
                RarityAura(content.rarity, rarity.frame, Modifier.matchParentSize())
                Row(
                    modifier = Modifier.fillMaxWidth().padding(QuestTokens.space3),
                    horizontalArrangement = Arrangement.spacedBy(QuestTokens.space3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Рамка 40dp цвета редкости обрамляет art-тайл; фолбэк для недоступного art — в лямбде ниже.
                    Box(
                        modifier = Modifier
                            .size(ART_SIZE)
                            .clip(RoundedCornerShape(QuestTokens.space2))
                            .border(2.dp, rarity.frame, RoundedCornerShape(QuestTokens.space2))
                            .testTag("toast-art"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The art is 32 dp inside the 40 dp frame, which leaves 4 dp per side that
                        // the 2 dp border only partly covers.
                        TokenArt(
                            name = content.art,
                            contentDescription = null,
                            modifier = Modifier.size(ART_SIZE - 8.dp),
                        ) {
                            // Фолбэк для недоступных art-токенов: иконка сундука в цвете редкости.
                            Icon(
                                painterResource(QuestIcons.chest),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = rarity.frame,
                            )
                        }
                    }
                    // The text column takes the width left after the art tile and the `space3`
                    // gap.
                    Column(Modifier.fillMaxWidth()) {
                        Text(
                            text = content.title,
                            modifier = Modifier.testTag("toast-title"),
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = content.body,
                            modifier = Modifier.testTag("toast-body"),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Ореол редкости за Glass-рамкой toast: тёплое radial-свечение вокруг art-тайла,
 * legendary дополнительно рисует веер лучей. common/uncommon ореола не имеют.
 */
@Composable
private fun RarityAura(rarity: String?, color: Color, modifier: Modifier = Modifier) {
    // For any other value nothing is drawn, not even an empty Canvas.
    if (rarity != "RARE" && rarity != "LEGENDARY") return

    val legendary = rarity == "LEGENDARY"

    val padding = QuestTokens.space3
    Canvas(modifier = modifier) {
        // X is the Row's `space3` padding plus half of the 40 dp tile, which is the art tile's
        // centre. If the Row padding or the tile's position changes, this has to change with it.
        val center = Offset(padding.toPx() + ART_SIZE.toPx() / 2f, size.height / 2f)
        if (legendary) {
            // For a 72 dp tall toast the rays reach about 187 dp from the centre, well past the
            // card's height.
            val extent = size.height * 2.6f
            // Alpha is 0 at the apex, peaks at the 0.12 stop, and fades to nothing at `extent`, so
            // the rays have no hard tip or end.
            val rayBrush = Brush.radialGradient(
                0f to color.copy(alpha = 0f),
                0.12f to color.copy(alpha = RAY_ALPHA),
                0.5f to color.copy(alpha = 0.077f),
                1f to color.copy(alpha = 0f),
                center = center,
                radius = extent,
            )
            repeat(RAYS) { i ->
                val theta = i * (2f * Math.PI.toFloat() / RAYS) + RAY_TILT
                // Each ray is a triangle from the centre to two points ±0.055 rad off its axis,
                // about 0.11 rad (6.3°) wide.
                val path = Path().apply {
                    moveTo(center.x, center.y)
                    lineTo(
                        center.x + cos(theta - RAY_HALF) * extent,
                        center.y + sin(theta - RAY_HALF) * extent,
                    )
                    lineTo(
                        center.x + cos(theta + RAY_HALF) * extent,
                        center.y + sin(theta + RAY_HALF) * extent,
                    )
                    close()
                }
                drawPath(path, rayBrush)
            }
        }
        // The glow is drawn after the rays, so it lies on top of them. It fills the whole canvas,
        // fading over twice the height.
        drawRect(
            brush = Brush.radialGradient(
                0f to color.copy(alpha = GLOW_ALPHA),
                0.55f to color.copy(alpha = GLOW_ALPHA * 0.3f),
                1f to color.copy(alpha = 0f),
                center = center,
                radius = size.height * 2f,
            )
        )
    }
}

/**
 * Drag distance, in either horizontal direction or upward, past which releasing dismisses the
 * toast.
 */
private val SWIPE_THRESHOLD = 48.dp
/**
 * Size of the art tile. `RarityAura` also uses it to find the tile's centre.
 */
private val ART_SIZE = 40.dp
private const val PLAIN_MILLIS = 4_000L
private const val RARE_MILLIS = 6_000L
private const val GLOW_ALPHA = 0.26f
private const val RAY_ALPHA = 0.22f
/**
 * The number of rays, spread evenly around the full circle.
 */
private const val RAYS = 9
private const val RAY_HALF = 0.055f
private const val RAY_TILT = 0.35f
