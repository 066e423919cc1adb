package ru.dratador.app.auth

import java.io.BufferedReader

// Reconnects while active. A stream that opens resets the backoff; only a
// failed attempt grows the wait before the next one.
class NotificationStream(
    private val open: (String, String) -> BufferedReader,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    fun collect(
        baseUrl: String,
        token: String,
        active: () -> Boolean,
        onEvent: (AppNotification) -> Unit,
        onReconnect: () -> Unit,
    ) {
        var failures = 0
        while (active()) {
            val opened = runCatching {
                open(baseUrl, token).use { reader ->
                    onReconnect()
                    // Reset once a stream opens, so a long-lived connection that drops waits only
                    // 1s.
                    failures = 0
                    parseEventStream(reader) { raw ->
                        if (!active()) return@parseEventStream
                        parseStreamEvent(raw)?.let(onEvent)
                    }
                }
            }.isSuccess
            // Checked again so stopping during a stream or failure skips the sleep.
            if (!active()) return
            // The delay is read before the increment: first failure waits 1s, second 2s, third 4s.
            val delayMillis = reconnectDelayMillis(failures)
            if (!opened) failures++
            sleep(delayMillis)
        }
    }
}
