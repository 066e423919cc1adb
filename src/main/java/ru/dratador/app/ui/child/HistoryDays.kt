/*
 * Turns entry timestamps into day headers and groups an already ordered list into consecutive
 * HistoryDay blocks. historyDays labels each entry in the given zone, so the caller's sort order
 * decides the grouping.
 */
package ru.dratador.app.ui.child

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val dayStamp = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))
private val withYear = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

// Заголовок дня: «Сегодня», «Вчера», дальше — честная дата.
fun historyDayLabel(
    iso: String,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // Blank or unparsable times all get the same fallback label, so untimed entries at the tail
    // merge into one group.
    val moment = runCatching { Instant.parse(iso) }.getOrNull() ?: return "Раньше"
    val day = moment.atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    return when {
        day == today -> "Сегодня"
        day == today.minusDays(1) -> "Вчера"
        day.year == today.year -> dayStamp.format(day)
        else -> withYear.format(day)
    }
}

// Записи уже идут от новых к старым — группируем подряд, не меняя порядка.
fun historyDays(
    entries: List<HistoryEntry>,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): List<HistoryDay> = buildList {
    for (entry in entries) {
        val label = historyDayLabel(entry.at, now, zone)
        val last = lastOrNull()
        // Only the previous group is checked. A label that reappears after a different one starts
        // a new group instead of merging back.
        if (last != null && last.label == label) {
            set(lastIndex, last.copy(entries = last.entries + entry))
        } else {
            add(HistoryDay(label, listOf(entry)))
        }
    }
}
