package ru.dratador.app.ui.design

import androidx.compose.foundation.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource

/** The art resource for [name], or null so [TokenArt] falls back. */
@Composable
@ReadOnlyComposable
fun artAsset(name: String): Int? = ArtAssets.of(LocalContext.current, name)

/**
 * Renders [name] as its image asset when present, tagged `token:<name>` for
 * tests; otherwise renders [fallback].
 */
@Composable
fun TokenArt(
    name: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    fallback: @Composable () -> Unit,
) {
    // Looked up on every composition, so art added or removed at runtime is picked up without
    // caching here.
    val art = artAsset(name)
    if (art == null) {
        fallback()
    } else {
        Image(
            painter = painterResource(art),
            contentDescription = contentDescription,
            modifier = modifier.testTag("token:$name"),
        )
    }
}

/** The crystal icon: its art when present, else the vector. */
@Composable
fun CrystalArt(contentDescription: String?, modifier: Modifier = Modifier) {
    // The same modifier reaches both branches, so size and placement match whether the art or the
    // vector is drawn.
    TokenArt(name = "crystal", contentDescription = contentDescription, modifier = modifier) {
        Icon(
            painter = painterResource(QuestIcons.crystal),
            contentDescription = contentDescription,
            modifier = modifier,
        )
    }
}

/**
 * An achievement glyph: its dedicated art when the icon has one and it is
 * present, else the fallback vector.
 */
@Composable
fun AchievementArt(icon: String, contentDescription: String?, modifier: Modifier = Modifier) {
    // Built once and shared by both paths below, so a missing art name and a missing art resource
    // draw the same vector.
    val fallback: @Composable () -> Unit = {
        Icon(
            painter = painterResource(QuestIcons.achievement(icon)),
            contentDescription = contentDescription,
            modifier = modifier,
        )
    }
    // Null means this icon has no dedicated art; the resource lookup is skipped entirely.
    val name = QuestIcons.achievementArt(icon)
    if (name == null) {
        fallback()
    } else {
        // The name may still lack a resource, in which case TokenArt falls back to the same
        // vector.
        TokenArt(name = name, contentDescription = contentDescription, modifier = modifier, fallback = fallback)
    }
}
