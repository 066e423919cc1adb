package ru.dratador.app.ui.child

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.artAsset

/**
 * The level, worn as a badge.
 *
 * The number is drawn on top of the shield art; where that art is missing,
 * a Material icon is shown with the number beside it instead.
 *
 * `level == null` draws the badge with no number on it.
 */
@Composable
fun LevelBadge(
    level: Int?,
    size: Dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // Null when the shield art is unavailable, which switches to the Material icon fallback below.
    val shield = artAsset("xp_shield")
    Box(
        modifier = modifier
            .size(size)
            .testTag("level-badge"),
        contentAlignment = Alignment.Center,
    ) {
        if (shield != null) {
            Image(
                painter = painterResource(shield),
                contentDescription = contentDescription,
                modifier = Modifier.matchParentSize(),
            )
            if (level != null) {
                // The size comes from the badge's Dp converted through the current density, so the
                // digits stay fitted to the shield at any system font scale.
                Text(
                    text = level.toString(),
                    // A touch above dead centre.
                    modifier = Modifier.align(BiasAlignment(horizontalBias = 0f, verticalBias = -0.08f)),
                    color = Color.White,
                    fontSize = with(LocalDensity.current) { (size * digitScale(level)).toSp() },
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            Icon(
                painter = painterResource(QuestIcons.achievement),
                contentDescription = contentDescription,
                modifier = Modifier.size(size * 0.7f),
                tint = MaterialTheme.colorScheme.primary,
            )
            if (level != null) {
                Text(text = level.toString(), style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * The digit size as a share of the badge size, smaller the more digits the level has.
 */
private fun digitScale(level: Int): Float = when {
    // For a 40dp badge, level 7 gets 21.6dp digits, level 42 gets 17.6dp and level 150 gets
    // 13.2dp. Any level below 10, including zero and negatives, takes the largest share.
    level < 10 -> 0.54f
    level < 100 -> 0.44f
    else -> 0.33f
}
