/*
 * Draws the child screen's top bar as a row of floating, tappable islands showing the crystal
 * count, the level, a notification bell and the profile avatar. ChildTopBar lays them out and
 * hands the same optional HazeState backdrop to every island's FloatingSurface. Taps on the
 * crystal and level islands both go through the single onInfo callback, each with its own
 * InfoSheetKind. The bell and the avatar have their own callbacks. The highlight string picks
 * which stat island gets a border by matching that island's test tag.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import ru.dratador.app.ui.avatar.AvatarStack
import ru.dratador.app.ui.design.AvatarLook
import ru.dratador.app.ui.design.FloatingSurface
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.QuestTokens
import ru.dratador.app.ui.design.TokenArt

/**
 * Only "island-coins" and "island-level" mean anything to highlight. Any other value leaves both
 * stat islands without a border, and the bell and profile islands can never be highlighted.
 */
@Composable
fun ChildTopBar(
    coins: Int,
    level: Int,
    avatar: AvatarLook,
    onProfile: () -> Unit,
    modifier: Modifier = Modifier,
    backdrop: HazeState? = null,
    unread: Int = 0,
    onNotifications: () -> Unit = {},
    highlight: String = "",
    onInfo: (InfoSheetKind) -> Unit = {},
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = QuestTokens.space3, vertical = QuestTokens.space2)
            .testTag("child-top-bar"),
        horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Coins are shown as a plain decimal string, so 1250 appears as "1250". The "crystal" art
        // key goes to TokenArt, and QuestIcons.crystal is passed along as the icon content.
        StatIsland(
            art = "crystal",
            fallbackIcon = QuestIcons.crystal,
            value = coins.toString(),
            description = "Кристаллы",
            backdrop = backdrop,
            modifier = Modifier.testTag("island-coins"),
            highlighted = highlight == "island-coins",
            onClick = { onInfo(InfoSheetKind.CRYSTALS) },
        )
        // Works like the crystal island, except that a tap reports InfoSheetKind.LEVEL.
        LevelIsland(
            level,
            backdrop,
            modifier = Modifier.testTag("island-level"),
            highlighted = highlight == "island-level",
            onClick = { onInfo(InfoSheetKind.LEVEL) },
        )
        // This weighted empty Box takes up all the leftover width, which pushes the bell and
        // avatar to the right edge. Without it they would sit right after the level island.
        Box(Modifier.weight(1f))
        BellIsland(unread = unread, onOpen = onNotifications, backdrop = backdrop)
        // The whole avatar surface is one button that calls onProfile. The 2dp padding keeps the
        // circular avatar close to the surface edge.
        FloatingSurface(
            Modifier
                .clickable(role = Role.Button, onClick = onProfile)
                .testTag("island-profile"),
            PaddingValues(2.dp),
            backdrop,
        ) {
            // Аватар увеличен и сдвинут вниз, круглая обрезка оставляет бюст.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Scaling does not change the 40dp layout slot. The scaled image spills past it,
                // and the parent Box's circle clip cuts off the overflow.
                AvatarStack(
                    look = avatar,
                    modifier = Modifier
                        .size(40.dp)
                        .scale(2.6f)
                        .offset(y = 12.dp),
                    contentDescription = "Профиль",
                )
            }
        }
    }
}

/**
 * A stat chip at least 36dp tall. Tapping it runs onClick, and a 2dp primary-colored border is
 * added only while highlighted.
 */
@Composable
private fun StatIsland(
    art: String,
    fallbackIcon: Int,
    value: String,
    description: String,
    backdrop: HazeState?,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    onClick: () -> Unit = {},
) {
    FloatingSurface(
        modifier
            .defaultMinSize(minHeight = 36.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .then(
                if (highlighted) {
                    Modifier.border(
                        2.dp,
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(QuestTokens.radius),
                    )
                } else {
                    // Modifier here adds nothing to the chain, so an unhighlighted island keeps
                    // only its size and click behavior.
                    Modifier
                },
            ),
        PaddingValues(horizontal = QuestTokens.space3, vertical = 6.dp),
        backdrop,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // TokenArt gets the art key, the description and a 20dp slot. The trailing lambda
            // supplies the 18dp tinted icon from fallbackIcon.
            TokenArt(art, description, Modifier.size(20.dp)) {
                Icon(
                    painterResource(fallbackIcon),
                    description,
                    Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Text(value, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Same minimum height, click and highlight handling as StatIsland, but with tighter padding and a
 * 26dp LevelBadge in place of icon and text. For level 5 the badge description is "Уровень 5".
 */
@Composable
private fun LevelIsland(
    level: Int,
    backdrop: HazeState?,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    onClick: () -> Unit = {},
) {
    FloatingSurface(
        modifier
            .defaultMinSize(minHeight = 36.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .then(
                if (highlighted) {
                    Modifier.border(
                        2.dp,
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(QuestTokens.radius),
                    )
                } else {
                    Modifier
                },
            ),
        PaddingValues(horizontal = QuestTokens.space2, vertical = 5.dp),
        backdrop,
    ) {
        LevelBadge(level, 26.dp, contentDescription = "Уровень $level")
    }
}

/**
 * Unlike the stat islands, the bell has no minimum height and no highlight border.
 */
@Composable
private fun BellIsland(unread: Int, onOpen: () -> Unit, backdrop: HazeState?) {
    FloatingSurface(
        Modifier
            .clickable(role = Role.Button, onClick = onOpen)
            .testTag("island-bell"),
        PaddingValues(horizontal = QuestTokens.space2, vertical = 6.dp),
        backdrop,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spoken description carries the exact count whenever it is positive, so 12 unread
            // gives "Уведомления: 12 новых" even though the badge shows less.
            Icon(
                painterResource(QuestIcons.bell),
                if (unread > 0) "Уведомления: $unread новых" else "Уведомления",
                Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // The count badge appears only for positive values, so zero or a negative count leaves
            // just the icon.
            if (unread > 0) {
                // The badge is capped at two characters: 9 shows "9", while 10 or more shows "9+".
                Text(
                    if (unread > 9) "9+" else unread.toString(),
                    Modifier.testTag("bell-badge"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
