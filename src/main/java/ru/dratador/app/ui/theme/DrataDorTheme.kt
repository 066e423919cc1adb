/*
 * Picks one of three Material 3 color schemes from the parent-mode and dark flags, then wraps the
 * content in MaterialTheme with QuestTypography. Before that, it publishes the reduced-motion flag
 * through LocalReducedMotion so any descendant composable can read it.
 */
package ru.dratador.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import ru.dratador.app.ui.design.LocalReducedMotion

/**
 * Fields not set here keep the darkColorScheme defaults. This is the only scheme used when
 * parentMode is false, whatever the system dark setting says.
 */
private val Colors = darkColorScheme(
    primary = Color(0xFF8B7CFF),
    secondary = Color(0xFF4BC6B9),
    background = Color(0xFF111731),
    surface = Color(0xFF17213D),
)

/**
 * Reached only when parentMode is true and dark is false; unset fields take the lightColorScheme
 * defaults.
 */
private val ParentColors = lightColorScheme(
    primary = Color(0xFF6254D9),
    secondary = Color(0xFF147D75),
    background = Color(0xFFF4F5FA),
    surface = Color(0xFFFFFFFF),
)

// Dark counterpart of the Parent colorway.
private val ParentDarkColors = darkColorScheme(
    primary = Color(0xFFB3A7FF),
    secondary = Color(0xFF5FD3C6),
    background = Color(0xFF15161C),
    surface = Color(0xFF1F212A),
)

/**
 * Outside parent mode the dark [Colors] scheme is always used; in parent
 * mode [dark] picks between the dark and light parent colorways.
 */
@Composable
fun DrataDorTheme(
    parentMode: Boolean = false,
    reducedMotion: Boolean = false,
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The branches are tested in order, e.g. parentMode=true with dark=true skips the first branch
    // and yields ParentDarkColors.
    val scheme = when {
        !parentMode -> Colors
        dark -> ParentDarkColors
        else -> ParentColors
    }
    // The provider encloses MaterialTheme, so the flag is visible to both the theme and every
    // piece of content.
    CompositionLocalProvider(LocalReducedMotion provides reducedMotion) {
        MaterialTheme(
            colorScheme = scheme,
            typography = QuestTypography,
            content = content,
        )
    }
}
