/*
 * Lays out the sign-in and registration screens: a full-screen background (a caller's scene or a
 * poster image) sits under a bottom glass panel holding step progress, an optional eyebrow, the
 * title, the step's content and an error line. AuthScaffold records the background into a backdrop
 * state, and the panel reads that same state for its blur, so the panel frosts whatever the
 * background draws. The three button styles and the brand row are meant to be placed in the
 * panel's content slot.
 */
package ru.dratador.app.auth

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import ru.dratador.app.R
import ru.dratador.app.ui.design.rememberBackdrop
import ru.dratador.app.ui.design.recordBackdrop

// Число шагов в потоках регистрации родителя и ребёнка.
const val PARENT_STEPS = 5
const val CHILD_STEPS = 2

/**
 * Night and Indigo start the backdrop gradient. Crystal and Aqua form the accent gradients of the
 * progress bar and primary button, and Aqua also colours the eyebrow and the secondary border.
 */
private val Night = Color(0xFF090B24)
private val Indigo = Color(0xFF171341)
private val Crystal = Color(0xFF8C5CFF)
private val Aqua = Color(0xFF37E6D1)

/**
 * Каркас потока входа: фон на весь экран (своя сцена или картинка) и поверх него нижняя
 * стеклянная панель с прогрессом, заголовком, содержимым шага и ошибкой.
 */
@Composable
internal fun AuthScaffold(
    title: String,
    eyebrow: String? = null,
    progress: Int = 0,
    progressOf: Int = 4,
    error: String? = null,
    posterRes: Int? = R.drawable.onboarding_welcome,
    /** Вместо [posterRes] — своя сцена на весь фон экрана. */
    backgroundContent: (@Composable BoxScope.() -> Unit)? = null,
    /**
     * Потолок высоты нижней панели, долей от всего экрана; ограничивается диапазоном 0.4..1.0.
     */
    panelMaxHeightFraction: Float = 1.0f,
    /**
     * Снят — панель уезжает вниз и затухает (`AnimatedVisibility`).
     */
    panelVisible: Boolean = true,
    content: @Composable () -> Unit,
) {
    // One state is handed to both the background recorder and the panel's hazeEffect; they must
    // share it or the panel has nothing to blur.
    val state = rememberBackdrop()
    // Top, side and IME padding come before measuring, so maxHeight is what remains after the top
    // inset and the open keyboard. The bottom inset is applied inside the panel instead, so the
    // panel's fill reaches the screen's bottom edge.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Night, Indigo, Color(0xFF24164B))))
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .imePadding(),
    ) {
        // backgroundContent wins over posterRes; when both are null only the gradient shows.
        Box(Modifier.fillMaxSize().recordBackdrop(state)) {
            if (backgroundContent != null) {
                backgroundContent()
            } else if (posterRes != null) {
                Image(
                    painterResource(posterRes),
                    null,
                    Modifier.fillMaxSize(),
                    alignment = Alignment.TopCenter,
                    contentScale = ContentScale.Crop,
                )
            }
        }

        val panelShape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
        // Blur is used only from API 31 (Android 12); older devices get the same tint as a plain
        // fill.
        val blurSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        val panelTint = Color(0xF21A1734)
        // The slide offset `it` is the panel's own height, so the panel enters from and leaves to
        // just below the bottom edge.
        AnimatedVisibility(
            panelVisible,
            Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // The height cap is the clamped fraction of maxHeight. With 800dp available and a
            // fraction of 0.3, the fraction becomes 0.4 and the panel stops at 320dp. Taller
            // content then scrolls inside the Column.
            Box(
                Modifier.fillMaxWidth()
                    .heightIn(max = maxHeight * panelMaxHeightFraction.coerceIn(0.4f, 1.0f))
                    .clip(panelShape)
                    .then(
                        // Размытое стекло там, где есть блюр; иначе — плотная заливка тем же цветом.
                        if (blurSupported) {
                            Modifier.hazeEffect(state) {
                                blurRadius = 32.dp
                                tints = listOf(HazeTint(panelTint.copy(alpha = 0.82f)))
                            }
                        } else Modifier.background(panelTint),
                    ),
            ) {
                // The bottom safe-drawing inset is padding inside the scrolling area, so the last
                // item clears the system bar while the fill continues beneath it.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                        .padding(top = 22.dp, bottom = 22.dp)
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom),
                        ),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Полоса прогресса — только когда задан номер шага.
                    if (progress > 0) PortalProgress(progress, progressOf)
                    eyebrow?.let {
                        Text(
                            it.uppercase(),
                            color = Aqua,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.2.sp,
                        )
                    }
                    Text(
                        title,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // Step content sits between the title and the error, so a non-null error
                    // always ends the panel.
                    content()
                    error?.let {
                        Text(
                            it,
                            // Screen reader зачитывает ошибку сразу при её появлении.
                            Modifier.semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Assertive },
                            color = Color(0xFFFFA8B2),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A row with the launcher foreground image at 42dp and a fixed bold white text label; it takes no
 * parameters.
 */
@Composable
fun AuthBrandLockup() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Image(
            painterResource(R.drawable.onboarding_launcher_foreground),
            null,
            Modifier.size(42.dp),
        )
        Text(
            "\u041a\u0432\u0435\u0441\u0442\u041a\u0430\u0440\u0442\u0430",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The whole row is merged into one accessibility node that reads the step number out of the total,
 * so screen readers announce it once rather than per segment.
 */
@Composable
private fun PortalProgress(current: Int, total: Int) {
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = "Шаг $current из $total" },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With current 2 and total 5, indices 0 and 1 get the accent gradient and 2 to 4 the dim
        // bar. A total of 0 draws nothing, and a current above total fills every segment.
        for (index in 0 until total) {
            // Пройденные шаги — градиент, остальные — приглушённая полоса.
            val brush = if (index < current) {
                Brush.horizontalGradient(listOf(Crystal, Aqua))
            } else {
                // Two identical stops give a flat colour while keeping both branches of type
                // Brush.
                Brush.linearGradient(listOf(Color.White.copy(alpha = 0.16f), Color.White.copy(alpha = 0.16f)))
            }
            // Weight 1 splits the row width evenly, and the 4dp minimum height sets the bar
            // thickness. The 99dp radius, far above half that height, gives pill-shaped ends.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 4.dp)
                    .background(brush, RoundedCornerShape(99.dp)),
            )
        }
    }
}

/**
 * While loading, the button cannot be clicked, but its background follows only enabled. A loading
 * button therefore keeps the bright gradient while its text dims to 64% white.
 */
@Composable
fun AuthPrimaryButton(
    label: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Transparent container colours let the gradient, drawn by the background modifier in the same
    // 18dp shape, show through in both states.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(
                if (enabled) {
                    Brush.horizontalGradient(listOf(Crystal, Color(0xFF5C82FF), Aqua))
                } else {
                    Brush.horizontalGradient(listOf(Color(0xFF55516A), Color(0xFF55516A)))
                },
                RoundedCornerShape(18.dp),
            ),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Color.White.copy(alpha = 0.64f),
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
    ) {
        // The spinner precedes the label, and the label gets a 10dp start gap only while loading
        // so the two do not touch.
        if (loading) {
            CircularProgressIndicator(
                Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
        Text(
            label,
            Modifier.padding(start = if (loading) 10.dp else 0.dp),
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * An outlined, full-width action at least 52dp tall, with a 1dp Aqua border at 70% alpha.
 */
@Composable
fun AuthSecondaryButton(label: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        border = BorderStroke(1.dp, Aqua.copy(alpha = 0.7f)),
    ) {
        Text(label, fontWeight = FontWeight.Medium)
    }
}

/**
 * The lowest-emphasis action: a text-only button with 82% white text and a 48dp minimum height.
 */
@Composable
fun AuthQuietAction(label: String, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) {
        Text(label, color = Color.White.copy(alpha = 0.82f))
    }
}
