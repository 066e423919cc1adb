/*
 * Provides two building blocks for the history list: a placeholder card shown when the history is
 * empty, and a card for a single entry. The entry card turns entry.at into an hours:minutes time
 * in the given zone. It colours the detail by the refused flag, and it leaves out the detail when
 * it is blank and the time when it cannot be parsed.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestTokens

/**
 * A single formatter in 24-hour form, shared by every entry. DateTimeFormatter is immutable, so
 * sharing it is fine.
 */
private val entryTime = DateTimeFormatter.ofPattern("HH:mm")

/** Пустая история. */
@Composable
fun HistoryEmptyMessage() {
    GlassSurface(Modifier.fillMaxWidth().testTag("history-empty")) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
            Text("Здесь пока пусто", style = MaterialTheme.typography.titleMedium)
            Text(
                "Выполненные задания, обмены и открытые сундуки появятся здесь.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Одна запись истории: значок, что было, подробности и время; отказ — цветом ошибки. */
@Composable
fun HistoryEntryItem(entry: HistoryEntry, zone: ZoneId = ZoneId.systemDefault()) {
    // Text that Instant.parse rejects, including a blank at, throws, and runCatching turns that
    // into an empty string, so the card simply shows no time. The zone shifts the clock: an
    // instant at 21:30 UTC shows as 00:30 in a UTC+3 zone.
    val time = runCatching { entryTime.format(Instant.parse(entry.at).atZone(zone)) }.getOrDefault("")
    GlassSurface(Modifier.fillMaxWidth().testTag("history-entry:${entry.id}")) {
        Row(horizontalArrangement = Arrangement.spacedBy(QuestTokens.space3), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(entry.icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            // The weight lets the text column take the remaining width, which pushes the time to
            // the end of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                Text(entry.title, style = MaterialTheme.typography.titleSmall)
                // The refused colour applies only to the detail, so a refused entry with a blank
                // detail looks like any other entry.
                if (entry.detail.isNotBlank()) {
                    Text(
                        entry.detail,
                        color = if (entry.refused) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // An unparsed time is left out rather than drawn as an empty label.
            if (time.isNotEmpty()) Text(time, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}
