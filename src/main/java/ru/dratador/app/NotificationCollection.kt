/*
 * Keeps the popup queue, notification history and workspace in step with live notifications. It
 * registers three callbacks with collectNotifications: a check on the listening flag, a handler
 * for each incoming notification, and a catch-up handler that reloads the full list. New items are
 * checked against queued and dismissed ids and passed through showable before being appended.
 */
package ru.dratador.app

import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicBoolean

import ru.dratador.app.auth.AppNotification
import ru.dratador.app.auth.NotificationPage
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.push.NotificationRoutingStore

internal fun collectNotificationUpdates(
    actions: AuthActions,
    listening: AtomicBoolean,
    dismissed: MutableSet<String>,
    routingStore: NotificationRoutingStore,
    popupQueue: MutableState<List<AppNotification>>,
    history: MutableState<NotificationPage>,
    workspace: MutableState<WorkspaceData?>,
    workspaceError: MutableState<String?>,
) {
    actions.collectNotifications(
        { listening.get() },
        { notification ->
            val knownIds = popupQueue.value.map { it.id }.toSet() + dismissed
            if (notification.id !in knownIds) {
                popupQueue.value += showable(routingStore, listOf(notification), actions)
                // The result replaces the first history page; on failure, history and workspace
                // stay unchanged.
                actions.loadNotificationHistory("") { result ->
                    if (result.isSuccess) history.value = history.value.withFirstPage(result.getOrThrow())
                }
                actions.loadWorkspace { result ->
                    if (result.isSuccess) {
                        workspace.value = result.getOrThrow()
                        workspaceError.value = null
                    }
                }
            }
        },
        {
            actions.loadNotifications { result ->
                if (result.isSuccess) {
                    val knownIds = popupQueue.value.map { it.id }.toSet() + dismissed
                    // For example, with queued ids {a}, dismissed {b} and results a, b, c, only c
                    // is added.
                    val missed = result.getOrThrow().filter { it.id !in knownIds }
                    popupQueue.value += showable(routingStore, missed, actions)
                }
            }
            actions.loadNotificationHistory("") { historyResult ->
                if (historyResult.isSuccess) history.value = history.value.withFirstPage(historyResult.getOrThrow())
            }
        },
    )
}
