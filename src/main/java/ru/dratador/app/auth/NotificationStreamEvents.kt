/*
 * Splits event-stream text into data payloads, parses notifications, and sets reconnect backoff.
 */
package ru.dratador.app.auth

import java.io.BufferedReader
import java.io.IOException

import org.json.JSONObject

@Throws(IOException::class)
fun parseEventStream(reader: BufferedReader, onEvent: (String) -> Unit) {
    val data = StringBuilder()
    reader.forEachLine { line ->
        when {
            // A blank line closes an event; with nothing buffered it sends nothing.
            line.isEmpty() -> if (data.isNotEmpty()) { onEvent(data.toString()); data.setLength(0) }
            line.startsWith(":") -> Unit
            line.startsWith("data:") -> {
                if (data.isNotEmpty()) data.append('\n')
                // Several data lines join with newlines, each losing one leading space.
                data.append(line.removePrefix("data:").removePrefix(" "))
            }
        }
    }
}

fun parseStreamEvent(raw: String): AppNotification? = runCatching { parseNotification(JSONObject(raw)) }.getOrNull()

/**
 * Doubles from 1000 ms: attempt 3 gives 8000, and attempt 5 or more caps at 30000.
 */
fun reconnectDelayMillis(attempt: Int): Long = minOf(1_000L shl attempt.coerceIn(0, 5), 30_000L)
