/*
 * Wraps each SessionController call so that its asynchronous result is handed to the caller
 * through Handler.post, which means callbacks run on the handler's looper thread rather than on
 * the thread where the controller finishes its work. Every function is an expression body, so it
 * returns whatever the matching controller method returns. The functions share no state; the
 * caller provides the controller and the handler each time.
 */
package ru.dratador.app

import android.os.Handler
import ru.dratador.app.auth.AppNotification
import ru.dratador.app.auth.FamilyReward
import ru.dratador.app.auth.NotificationPage
import ru.dratador.app.auth.RemoteMedia
import ru.dratador.app.auth.RewardDraft
import ru.dratador.app.auth.RewardRedemption
import ru.dratador.app.auth.SessionController

internal fun saveRewardAction(
    controller: SessionController,
    handler: Handler,
    id: String,
    draft: RewardDraft,
    callback: (Result<FamilyReward>) -> Unit
) = controller.saveReward(id, draft) { result ->
    handler.post {
        // Posting keeps UI updates off the controller's completion thread, and a failure arrives
        // the same way as a success, inside the Result.
        callback(result)
    }
}

internal fun redeemRewardAction(
    controller: SessionController,
    handler: Handler,
    id: String,
    callback: (Result<RewardRedemption>) -> Unit
) = controller.redeemReward(id) { result ->
    handler.post {
        callback(result)
    }
}

internal fun decideRedemptionAction(
    controller: SessionController,
    handler: Handler,
    id: String,
    approved: Boolean,
    comment: String,
    callback: (Result<RewardRedemption>) -> Unit
) = controller.decideRedemption(id, approved, comment) { result ->
    handler.post {
        callback(result)
    }
}

internal fun uploadRewardPhotoAction(
    controller: SessionController,
    handler: Handler,
    id: String,
    contentType: String,
    contentLength: Long,
    open: () -> java.io.InputStream,
    callback: (Result<RemoteMedia>) -> Unit
) = controller.uploadRewardPhoto(id, contentType, contentLength, open) { result ->
    handler.post {
        // The open lambda goes to the controller unchanged, so this wrapper never calls it itself.
        callback(result)
    }
}

internal fun notificationsAction(
    controller: SessionController,
    handler: Handler,
    callback: (Result<List<AppNotification>>) -> Unit
) = controller.notifications { result ->
    handler.post {
        callback(result)
    }
}

internal fun markNotificationsSeenAction(
    controller: SessionController,
    handler: Handler,
    ids: List<String>,
    callback: (Result<Unit>) -> Unit
) = controller.markNotificationsSeen(ids) { result ->
    handler.post {
        callback(result)
    }
}

/**
 * all = false limits the change to the given ids.
 */
internal fun markNotificationsReadAction(
    controller: SessionController,
    handler: Handler,
    ids: List<String>,
    callback: (Result<Unit>) -> Unit
) = controller.markNotificationsRead(ids, all = false) { result ->
    handler.post {
        callback(result)
    }
}

internal fun notificationHistoryAction(
    controller: SessionController,
    handler: Handler,
    before: String,
    callback: (Result<NotificationPage>) -> Unit
) = controller.notificationHistory(before, 25) { result ->
    handler.post {
        // The page size is fixed at 25 here, so callers can only choose the cursor passed as
        // before.
        callback(result)
    }
}

/**
 * With all = true the id list is empty, so this call depends on the flag alone.
 */
internal fun markAllNotificationsReadAction(
    controller: SessionController,
    handler: Handler,
    callback: (Result<Unit>) -> Unit
) = controller.markNotificationsRead(emptyList(), all = true) { result ->
    handler.post {
        callback(result)
    }
}

/**
 * Events and reconnects are each posted on their own, but active is passed as it is, so the
 * controller calls it on its own thread.
 */
internal fun collectNotificationsAction(
    controller: SessionController,
    handler: Handler,
    active: () -> Boolean,
    onEvent: (AppNotification) -> Unit,
    onReconnect: () -> Unit
) = controller.collectNotifications(
    active = active,
    onEvent = { event -> handler.post { onEvent(event) } },
    onReconnect = { handler.post { onReconnect() } }
)
