package ru.dratador.app.ui.design

import java.time.Instant
import java.time.ZoneId
import ru.dratador.app.ui.child.historyDayLabel

/**
 * Заголовок дня в центре уведомлений для времени [createdAt] (ISO-8601): по тем же правилам, что
 * и дни истории — «Сегодня», «Вчера», дальше дата, с годом только для прошлых лет; нечитаемое время — «Раньше».
 */
fun notificationDayLabel(
    createdAt: String,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String = historyDayLabel(createdAt, now, zone)
