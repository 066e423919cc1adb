/*
 * Builds an AppNotification from one JSON object; each streamed event is parsed this way.
 */
package ru.dratador.app.auth

import org.json.JSONException
import org.json.JSONObject
import ru.dratador.app.push.notificationPayload

/**
 * A missing id throws JSONException; other fields fall back to opt defaults, and payload is kept
 * both parsed and as text.
 */
@Throws(JSONException::class)
fun parseNotification(value: JSONObject) = AppNotification(
    id = value.getString("id"),
    kind = value.optString("kind"),
    taskId = value.optString("task_id"),
    withdrawalId = value.optString("withdrawal_id"),
    createdAt = value.optString("created_at"),
    payload = notificationPayload(value.optJSONObject("payload")?.toString()),
    read = value.optBoolean("read"),
    payloadJson = value.optJSONObject("payload")?.toString().orEmpty(),
)
