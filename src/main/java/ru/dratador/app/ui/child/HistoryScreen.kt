/*
 * Shows a scrollable history of entries grouped into day sections, with a floating navigation bar
 * laid over the bottom, and turns ISO-style date strings into short day-month labels. One backdrop
 * from rememberBackdrop is recorded by the list and handed to the bar, so the bar draws against
 * the list content beneath it. A destination chosen in the bar reaches the caller as
 * ChildAction.Navigate.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.time.Instant
import ru.dratador.app.ui.design.FloatingNavigation
import ru.dratador.app.ui.design.QuestTokens
import ru.dratador.app.ui.design.recordBackdrop
import ru.dratador.app.ui.design.rememberBackdrop

/** «История»: записи, сгруппированные по дням, под плавающей навигацией. */
@Composable
fun HistoryScreen(
    model: HistoryModel,
    onAction: (ChildAction) -> Unit,
    modifier: Modifier = Modifier,
    now: Instant = Instant.now(),
) {
    val backdrop = rememberBackdrop()
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Text("История", modifier = Modifier.padding(start = QuestTokens.space4, top = QuestTokens.space4), style = MaterialTheme.typography.headlineSmall)
            // Bottom padding of floatingClearance lets the last items scroll clear of the overlaid
            // navigation bar.
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("history-list").recordBackdrop(backdrop),
                contentPadding = PaddingValues(start = QuestTokens.space4, top = QuestTokens.space3, end = QuestTokens.space4, bottom = QuestTokens.floatingClearance),
                verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            ) {
                // With no entries, the empty message is added as its own item ahead of any day
                // sections.
                if (model.entries.isEmpty()) item { HistoryEmptyMessage() }
                // Grouping is relative to now, which callers can fix for stable output. Day labels
                // and entry ids must each be unique, since both serve as lazy item keys.
                historyDays(model.entries, now).forEach { day ->
                    item(key = "day:${day.label}") {
                        Text(
                            day.label, modifier = Modifier.padding(top = QuestTokens.space1).testTag("history-day:${day.label}"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    items(day.entries, key = { e -> e.id }) { e -> HistoryEntryItem(e) }
                }
            }
        }
        // Declared after the Column inside the Box, so it is drawn on top of the list.
        FloatingNavigation(
            destinations = childNavigation, selected = "history",
            onSelect = { onAction(ChildAction.Navigate(it)) },
            modifier = Modifier.align(Alignment.BottomCenter).padding(QuestTokens.space3).fillMaxWidth(),
            backdrop = backdrop,
        )
    }
}

/**
 * Reads the month from characters 5–6 and the day from 8–9: "yyyy-03-07" gives "7 мар", because
 * the day is printed as an integer without its leading zero. A string shorter than 10 characters,
 * a non-numeric month or day, or a month outside 1..12 is returned unchanged.
 */
fun humanDate(iso: String): String {
    if (iso.length < 10) return iso
    val m = iso.substring(5, 7).toIntOrNull() ?: return iso
    val d = iso.substring(8, 10).toIntOrNull() ?: return iso
    val months = listOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")
    if (m !in 1..12) return iso
    return "$d ${months[m - 1]}"
}
