/*
 * Turns an ISO-8601 instant string into display text in a zone, by default the system zone; null,
 * blank or unparsable input yields null.
 */
package ru.dratador.app.auth

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Russian-locale day, short month name and 24-hour time.
 */
private val stamp = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.forLanguageTag("ru"))

fun inviteExpiry(value: String?, zone: ZoneId = ZoneId.systemDefault()): String? =
    value?.takeIf { it.isNotBlank() }?.let { raw ->
        runCatching { Instant.parse(raw) }.getOrNull()?.let { instant ->
            stamp.format(instant.atZone(zone))
        }
    }
