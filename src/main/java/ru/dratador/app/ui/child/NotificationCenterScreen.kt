/*
 * Renders the notification center as a stateless screen: the caller supplies the notification
 * list, the unread count and the paging flag, and every user action goes back out through a
 * callback. A header row with the title, an optional read-all button and a settings button always
 * sits at the top. Below it comes either the empty state or a lazy list that groups notifications
 * under day headers and can end with a load-more button. The floating navigation bar is layered
 * over the bottom edge of everything.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.chrisbanes.haze.HazeState

import ru.dratador.app.auth.AppNotification
import ru.dratador.app.ui.design.FloatingNavigation
import ru.dratador.app.ui.design.NotificationRow
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.QuestTokens
import ru.dratador.app.ui.design.notificationDayLabel

/**
 * Центр уведомлений: список с заголовками по дням (`NotificationRow` на каждое
 * уведомление) и пустое состояние, если уведомлений нет.
 */
@Composable
fun NotificationCenterScreen(
    items: List<AppNotification>,
    unread: Int,
    onOpen: (AppNotification) -> Unit,
    onReadAll: () -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    hasMore: Boolean = false,
    onNavigate: (String) -> Unit = {},
    onSettings: () -> Unit = {},
    backdrop: HazeState? = null,
) {
    // The Box stacks the Column and the navigation bar, and the bar is declared second so it draws
    // on top, pinned to the bottom.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Column(Modifier.fillMaxSize().testTag("notification-center")) {
        Row(
            Modifier.fillMaxWidth().padding(
                horizontal = QuestTokens.space4, vertical = QuestTokens.space3,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Уведомления",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
            )
            // The read-all button appears only for a positive unread count, so zero hides it.
            if (unread > 0) {
                TextButton(onClick = onReadAll, modifier = Modifier.testTag("read-all")) { Text("Прочитать всё") }
            }
            // The 48 dp minimum size keeps the touch target large enough even if the icon is
            // smaller.
            IconButton(
                onClick = onSettings,
                modifier = Modifier.defaultMinSize(48.dp, 48.dp).testTag("notification-settings"),
            ) {
                Icon(
                    painter = painterResource(QuestIcons.settings),
                    contentDescription = "Настройки уведомлений",
                )
            }
        }
        // For an empty list, return@Column skips the LazyColumn, but the header row above is
        // already shown. The navigation bar also still renders because it sits outside the Column.
        if (items.isEmpty()) {
            EmptyNotifications(modifier = Modifier.fillMaxSize())
            return@Column
        }
        // The bottom padding of floatingClearance lets the last row scroll clear of the navigation
        // bar that overlaps the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = QuestTokens.space4, end = QuestTokens.space4,
                bottom = QuestTokens.floatingClearance,
            ),
            verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
        ) {
            // previousDay holds the label of the item before, and a header is emitted only when
            // the label changes while the list content is being built. For labels A, A, B this
            // gives header A, two rows, header B, one row. The grouping depends on items already
            // being ordered by day, since a label that comes back later gets a second header.
            var previousDay: String? = null
            for (n in items) {
                val day = notificationDayLabel(n.createdAt)
                if (day != previousDay) {
                    item {
                        Text(
                            text = day,
                            modifier = Modifier.padding(top = QuestTokens.space2).testTag("day-header"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                // Rows are keyed by n.id, so ids must be unique within items because LazyColumn
                // rejects duplicate keys. Day headers have no key.
                item(key = n.id) { NotificationRow(n, onOpen = { onOpen(n) }) }
                previousDay = day
            }
            // The load-more button comes after every row, only while hasMore is true. Fetching the
            // next page is left to onLoadMore.
            if (hasMore) {
                item {
                    TextButton(
                        onClick = onLoadMore,
                        modifier = Modifier.fillMaxWidth().testTag("load-more"),
                    ) { Text("Показать ещё") }
                }
            }
        }
    }
        // An empty `selected` is passed, so no destination is highlighted while this screen
        // is shown.
        FloatingNavigation(
            destinations = childNavigation,
            selected = "",
            onSelect = onNavigate,
            modifier = Modifier.align(Alignment.BottomCenter)
                .padding(QuestTokens.space3).fillMaxWidth(),
            backdrop = backdrop,
        )
    }
}

/**
 * Shows a centered bell icon, a title and a short explanation. The icon is decorative, so it has a
 * null contentDescription.
 */
@Composable
private fun EmptyNotifications(modifier: Modifier = Modifier) {
    Box(modifier = modifier.testTag("notifications-empty"), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                painter = painterResource(QuestIcons.bell),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "Пока всё тихо",
                modifier = Modifier.padding(top = QuestTokens.space3),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Здесь появятся награды, уровни и всё, что случится",
                modifier = Modifier.padding(
                    start = QuestTokens.space4, top = QuestTokens.space2, end = QuestTokens.space4,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
