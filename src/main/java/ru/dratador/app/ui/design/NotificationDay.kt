package ru.dratador.app.ui.design

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Russian month names in genitive form, for example "5 марта". */
private val dayStamp = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))
private val withYear = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

/**
 * Заголовок дня в центре уведомлений для времени [createdAt] (ISO-8601): «Сегодня», «Вчера»,
 * дальше — дата, с годом только для прошлых лет. Нечитаемое время — «Раньше».
 */
fun notificationDayLabel(
    createdAt: String,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val moment = runCatching { Instant.parse(createdAt) }.getOrNull() ?: return "Раньше"
    val day = moment.atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    return when {
        day == today -> "Сегодня"
        day == today.minusDays(1) -> "Вчера"
        day.year == today.year -> dayStamp.format(day)
        else -> withYear.format(day)
    }
}
