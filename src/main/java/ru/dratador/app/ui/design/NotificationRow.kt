/*
 * Shows one notification-centre entry. notificationContent turns the notification's kind and
 * payload into a title and body, clamped to one and two lines. An 8dp dot at the end marks an
 * unread notification. The whole row is a single button that calls onOpen. The read flag is only
 * read here, so marking the notification as read is left to whoever handles onOpen.
 */
package ru.dratador.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.dratador.app.auth.AppNotification
import ru.dratador.app.push.notificationContent

/**
 * Строка центра уведомлений: заголовок и текст уведомления на стекле, непрочитанное отмечено
 * точкой. Тап — [onOpen].
 */
@Composable
fun NotificationRow(notification: AppNotification, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // Title and body are recomputed from kind and payload on each recomposition. They are never
    // taken from stored text.
    val content = notificationContent(notification.kind, notification.payload)
    GlassSurface(
        modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onOpen)
            .testTag("notification-row:${notification.id}"),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight fills the row with text and keeps the unread dot pinned to the end edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                // A long title is cut to one line with an ellipsis. The body, below it, gets at
                // most two lines.
                Text(content.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    content.body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The dot is drawn only when read is false. Its test tag lets tests check unread state
            // without looking at colour.
            if (!notification.read) {
                Box(
                    Modifier
                        .size(8.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                        .testTag("notification-unread"),
                )
            }
        }
    }
}
