/*
 * Wraps every backend call the app makes in a blocking HTTP request and maps each JSON reply onto
 * the app's model types. A public method builds a JSONObject body and passes it, with the base
 * URL, an optional bearer token and an optional idempotency key, to request or requestText. That
 * call opens one HttpURLConnection, turns any non-2xx reply into ApiException, and returns the
 * body as text or as a parsed object. Private mappers such as task, media and chest read the
 * fields, using get* for required keys and opt* with defaults for optional ones. createMedia must
 * run before uploadMedia, because its reply carries the upload URL and headers that uploadMedia
 * sends the bytes to.
 */
package ru.dratador.app.auth

import java.io.BufferedReader
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so callers pass the base URL and tokens on each call. Every call through
 * requestText opens and disconnects its own connection before it returns.
 */
class AuthApi : AuthClient, TaskClient, PushClient, MediaClient {
  /**
   * The reply body is ignored, but a non-2xx status still raises ApiException from requestText.
   */
  override fun setPushToken(baseUrl: String, accessToken: String, provider: String, token: String) {
    request(baseUrl, "PUT", "/v1/device/push-token", json("provider" to provider, "token" to token), accessToken)
  }

  /**
   * Passes no body, so requestText never sets doOutput or Content-Type for this DELETE.
   */
  override fun clearPushToken(baseUrl: String, accessToken: String) {
    request(baseUrl, "DELETE", "/v1/device/push-token", accessToken = accessToken)
  }

  /**
   * Goes through auth, so it is a POST with no bearer token. The device's current zone id from
   * ZoneId.systemDefault is added to the body, and idempotencyKey is sent as the Idempotency-Key
   * header.
   */
  override fun registerParent(
    baseUrl: String,
    email: String,
    password: String,
    parentName: String,
    familyName: String,
    deviceName: String,
    idempotencyKey: String,
  ): AuthSession = auth(
    baseUrl,
    "/v1/auth/parent/register",
    JSONObject().apply {
      put("email", email)
      put("password", password)
      put("parent_name", parentName)
      put("family_name", familyName)
      put("device_name", deviceName)
      put("timezone", ZoneId.systemDefault().id)
    },
    idempotencyKey,
  )

  /**
   * Passes no idempotency key, so auth hands null down and requestText adds no Idempotency-Key
   * header.
   */
  override fun loginParent(baseUrl: String, email: String, password: String, deviceName: String): AuthSession = auth(
    baseUrl,
    "/v1/auth/parent/login",
    JSONObject().apply {
      put("email", email)
      put("password", password)
      put("device_name", deviceName)
    },
  )

  /**
   * Sends no bearer token. All three reply fields are read with getString, so a reply missing any
   * of them throws JSONException rather than falling back to a default.
   */
  override fun startEmail(baseUrl: String, email: String, deviceName: String): EmailChallenge {
    val response = request(
      baseUrl,
      "POST",
      "/v1/auth/email/start",
      json(
        "email" to email,
        "device_name" to deviceName,
      ),
    )
    return EmailChallenge(
      id = response.getString("challenge_id"),
      expiresAt = response.getString("expires_at"),
      resendAt = response.getString("resend_at"),
    )
  }

  /**
   * Sends both code and linkToken in one body. The reply's "kind" decides between a finished
   * session and a registration token that completeParent then takes.
   */
  override fun verifyEmail(
    baseUrl: String,
    challengeId: String,
    code: String,
    linkToken: String,
    deviceName: String,
  ): EmailVerification {
    val response = request(
      baseUrl,
      "POST",
      "/v1/auth/email/verify",
      JSONObject().apply {
        put("challenge_id", challengeId)
        put("code", code)
        put("link_token", linkToken)
        put("device_name", deviceName)
      },
    )
    // A missing "kind" throws JSONException from getString. Any value other than the two handled
    // ones reaches error() and throws IllegalStateException.
    return when (response.getString("kind")) {
      "session" -> EmailVerification.SessionReady(authSession(response.getJSONObject("session")))
      "registration" -> EmailVerification.RegistrationRequired(response.getString("registration_token"))
      else -> error("Unknown email verification result")
    }
  }

  /**
   * Finishes the "registration" branch of verifyEmail. Like registerParent, it sends the device's
   * system time zone id along with the token and names.
   */
  override fun completeParent(
    baseUrl: String,
    registrationToken: String,
    parentName: String,
    deviceName: String,
    idempotencyKey: String,
  ): AuthSession = auth(
    baseUrl = baseUrl,
    path = "/v1/auth/parent/complete",
    body = JSONObject().apply {
      put("registration_token", registrationToken)
      put("parent_name", parentName)
      put("device_name", deviceName)
      put("timezone", ZoneId.systemDefault().id)
    },
    idempotencyKey = idempotencyKey,
  )

  /**
   * Posts only the refresh token, with no bearer header. The reply is parsed like a login, so the
   * caller receives a fresh access token and a fresh refresh token.
   */
  override fun refresh(baseUrl: String, refreshToken: String): AuthSession = auth(
    baseUrl,
    "/v1/auth/refresh",
    json("refresh_token" to refreshToken),
  )

  /**
   * Sends no access token, only the refresh token in the body.
   */
  override fun logout(baseUrl: String, refreshToken: String) {
    request(baseUrl, "POST", "/v1/auth/logout", json("refresh_token" to refreshToken))
  }

  /**
   * Posts an empty JSONObject, so the body is "{}" with a JSON Content-Type. The code, payload and
   * expires_at fields are all required in the reply.
   */
  override fun createInvite(baseUrl: String, accessToken: String, idempotencyKey: String): Invite {
    val response = request(baseUrl, "POST", "/v1/family/invites", JSONObject(), accessToken, idempotencyKey)
    return Invite(
      code = response.getString("code"),
      payload = response.getString("payload"),
      expiresAt = response.getString("expires_at"),
    )
  }

  /**
   * Unlike the other overload, this one reads optional link, child_name and qr_payload fields and
   * falls back to payload where they are absent.
   */
  override fun createInvite(baseUrl: String, accessToken: String, childName: String, idempotencyKey: String): Invite {
    val response = request(
      baseUrl,
      "POST",
      "/v1/family/invites",
      json("child_name" to childName),
      accessToken,
      idempotencyKey,
    )
    // The default argument getString("payload") is evaluated before optString runs, so payload
    // must be present even when link is. Example: a reply with only code, payload "P" and
    // expires_at gives link "P", payload "P", qrPayload "P" and childName "".
    val link = response.optString("link", response.getString("payload"))
    return Invite(
      code = response.getString("code"),
      payload = response.optString("payload", link),
      expiresAt = response.getString("expires_at"),
      childName = response.optString("child_name"),
      link = link,
      qrPayload = response.optString("qr_payload", link),
    )
  }

  /**
   * Sends no access token; only the invite code is posted.
   */
  override fun previewInvite(baseUrl: String, code: String): ChildInvitePreview {
    val response = request(baseUrl, "POST", "/v1/auth/child/invite/preview", json("code" to code))
    return ChildInvitePreview(
      childName = response.getString("child_name"),
      expiresAt = response.getString("expires_at"),
    )
  }

  /**
   * Joins with a name and a pin. The other joinChild overload posts to the same path but sends
   * character_id in place of name and pin.
   */
  override fun joinChild(
    baseUrl: String,
    code: String,
    name: String,
    pin: String,
    deviceName: String,
    idempotencyKey: String,
  ): AuthSession = auth(
    baseUrl,
    "/v1/auth/child/join",
    JSONObject().apply {
      put("code", code)
      put("name", name)
      put("pin", pin)
      put("device_name", deviceName)
    },
    idempotencyKey,
  )

  /**
   * Same endpoint as the name-and-pin overload; only the body fields differ.
   */
  override fun joinChild(
    baseUrl: String,
    code: String,
    characterId: String,
    deviceName: String,
    idempotencyKey: String,
  ): AuthSession = auth(
    baseUrl,
    "/v1/auth/child/join",
    JSONObject().apply {
      put("code", code)
      put("character_id", characterId)
      put("device_name", deviceName)
    },
    idempotencyKey,
  )

  /**
   * Sends no idempotency key. The child is identified by the family id plus name and pin.
   */
  override fun loginChild(
    baseUrl: String,
    familyId: String,
    name: String,
    pin: String,
    deviceName: String,
  ): AuthSession = auth(
    baseUrl,
    "/v1/auth/child/login",
    JSONObject().apply {
      put("family_id", familyId)
      put("name", name)
      put("pin", pin)
      put("device_name", deviceName)
    },
  )

  /**
   * identity expects user, family and role at the top level of the reply.
   */
  fun me(baseUrl: String, accessToken: String): Identity = identity(
    request(baseUrl, "GET", "/v1/me", accessToken = accessToken),
  )

  /**
   * Uses requestText because the reply is a top-level JSON array, which request cannot parse as a
   * JSONObject. An empty body, as on 204, makes the JSONArray constructor throw.
   */
  override fun tasks(baseUrl: String, accessToken: String): List<RemoteTask> {
    val arr = JSONArray(requestText(baseUrl, "GET", "/v1/tasks", accessToken = accessToken))
    return List(arr.length()) { task(arr.getJSONObject(it)) }
  }

  /**
   * balance_kopecks is required. A missing withdrawals array becomes an empty list.
   */
  override fun wallet(baseUrl: String, accessToken: String): Wallet {
    val res = request(baseUrl, "GET", "/v1/wallet", accessToken = accessToken)
    val arr = res.optJSONArray("withdrawals") ?: JSONArray()
    return Wallet(
      balanceKopecks = res.getLong("balance_kopecks"),
      withdrawals = List(arr.length()) { withdrawal(arr.getJSONObject(it)) },
    )
  }

  override fun familySettings(baseUrl: String, accessToken: String): FamilySettings = familySettings(
    request(baseUrl, "GET", "/v1/family/settings", accessToken = accessToken),
  )

  /**
   * PATCH goes through the ProtocolException fallback in requestText on connections that reject
   * it. The settings stored are those parsed from the server's reply, not the ones sent.
   */
  override fun updateFamilySettings(
    baseUrl: String,
    accessToken: String,
    settings: FamilySettings,
  ): FamilySettings = familySettings(
    request(
      baseUrl,
      "PATCH",
      "/v1/family/settings",
      JSONObject().apply {
        put("timezone", settings.timezone)
        put("quiet_start_minute", settings.quietStartMinute)
        put("quiet_end_minute", settings.quietEndMinute)
      },
      accessToken,
    ),
  )

  /**
   * childId is placed directly into the path and no body is sent.
   */
  override fun deleteChild(baseUrl: String, accessToken: String, childId: String) {
    request(baseUrl, "DELETE", "/v1/children/$childId", accessToken = accessToken)
  }

  /**
   * DELETE carries a JSON body holding the confirmation text, so requestText sets doOutput for it.
   */
  override fun deleteFamily(baseUrl: String, accessToken: String, confirmation: String) {
    request(
      baseUrl,
      "DELETE",
      "/v1/family",
      JSONObject().apply { put("confirmation", confirmation) },
      accessToken,
    )
  }

  /**
   * A reply without a notifications array returns an empty list instead of throwing.
   */
  override fun notifications(baseUrl: String, accessToken: String): List<AppNotification> {
    val response = request(baseUrl, "GET", "/v1/notifications", accessToken = accessToken)
    val items = response.optJSONArray("notifications") ?: return emptyList()
    return List(items.length()) { index -> parseNotification(items.getJSONObject(index)) }
  }

  override fun notificationHistory(
    baseUrl: String,
    accessToken: String,
    before: String,
    limit: Int,
  ): NotificationPage {
    // limit is always sent, while before is added only when it is not blank and is URL-encoded as
    // UTF-8. Example: limit 20 with before "a b" gives
    // "/v1/notifications/history?limit=20&before=a+b".
    val path = buildString {
      append("/v1/notifications/history?limit=")
      append(limit)
      if (before.isNotBlank()) {
        append("&before=")
        append(URLEncoder.encode(before, Charsets.UTF_8.name()))
      }
    }
    val response = request(baseUrl, "GET", path, accessToken = accessToken)
    // items may be absent, in which case the list is empty. unread defaults to 0 and nextBefore to
    // "". Passing that "" back as before adds no cursor to the next request.
    val items = response.optJSONArray("items")
    return NotificationPage(
      items = List(items?.length() ?: 0) { index -> parseNotification(items!!.getJSONObject(index)) },
      unread = response.optInt("unread"),
      nextBefore = response.optString("next_before"),
    )
  }

  /**
   * Opens a long-lived text/event-stream connection outside requestText. On success the connection
   * is not disconnected here, so the caller owns the returned reader and must close it.
   */
  fun openNotificationStream(baseUrl: String, accessToken: String): BufferedReader {
    val connection = URL(baseUrl.trimEnd('/') + "/v1/notifications/stream")
      .openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 10_000
    // A read timeout of 0 lets the stream block indefinitely between events.
    connection.readTimeout = 0
    connection.setRequestProperty("Accept", "text/event-stream")
    connection.setRequestProperty("Authorization", "Bearer $accessToken")
    // Reading responseCode performs the request. A non-2xx status disconnects the connection and
    // throws ApiException with the fixed code "stream_failed".
    if (connection.responseCode !in 200..299) {
      connection.disconnect()
      throw ApiException(connection.responseCode, "stream_failed", "Поток недоступен")
    }
    return connection.inputStream.bufferedReader()
  }

  override fun markNotificationsRead(
    baseUrl: String,
    accessToken: String,
    ids: List<String>,
    all: Boolean,
  ) {
    // Nothing to mark means no request at all. When all is true it takes precedence and ids is not
    // sent.
    if (!all && ids.isEmpty()) {
      return
    }
    val body = JSONObject()
    if (all) {
      body.put("all", true)
    } else {
      body.put("ids", JSONArray(ids))
    }
    request(baseUrl, "POST", "/v1/notifications/read", body, accessToken)
  }

  /**
   * Each child's id is required, while name defaults to "". A missing children array yields an
   * empty list.
   */
  override fun children(baseUrl: String, accessToken: String): List<FamilyChild> {
    val response = request(baseUrl, "GET", "/v1/family/children", accessToken = accessToken)
    val items = response.optJSONArray("children") ?: return emptyList()
    return List(items.length()) { index ->
      val item = items.getJSONObject(index)
      FamilyChild(id = item.getString("id"), name = item.optString("name"))
    }
  }

  /**
   * An empty list returns at once without sending a request.
   */
  override fun markNotificationsSeen(baseUrl: String, accessToken: String, ids: List<String>) {
    if (ids.isEmpty()) {
      return
    }
    val body = JSONObject().apply {
      put("ids", JSONArray(ids))
    }
    request(baseUrl, "POST", "/v1/notifications/seen", body, accessToken)
  }

  override fun createTask(
    baseUrl: String,
    accessToken: String,
    draft: TaskDraftRequest,
    idempotencyKey: String,
  ): RemoteTask {
    // A null deadline and a null recurrence end are sent as "" rather than left out. The
    // recurrence object is added only when the draft has one.
    val body = JSONObject().apply {
      put("child_id", draft.childId)
      put("title", draft.title)
      put("description", draft.description)
      put("reward_kopecks", draft.rewardKopecks)
      put("difficulty", draft.difficulty)
      put("category", draft.category)
      put("deadline_at", draft.deadlineAt ?: "")
      put("require_comment", draft.requireComment)
      put("require_photo", draft.requirePhoto)
      put("require_video", draft.requireVideo)
      draft.recurrence?.let { schedule ->
        put(
          "recurrence",
          JSONObject().apply {
            put("rule", schedule.rule)
            put("weekdays", JSONArray(schedule.weekdays))
            put("interval_days", schedule.intervalDays)
            put("ends_at", schedule.endsAt ?: "")
          },
        )
      }
    }
    // The reply is the created task, parsed by task. The idempotency key lets a retried create be
    // sent again with the same key.
    return task(request(baseUrl, "POST", "/v1/tasks", body, accessToken, idempotencyKey))
  }

  /**
   * POST with no body, so doOutput stays false and no Content-Type is set.
   */
  override fun acceptTask(
    baseUrl: String,
    accessToken: String,
    id: String,
    idempotencyKey: String,
  ): RemoteTask = task(request(baseUrl, "POST", "/v1/tasks/$id/accept", accessToken = accessToken, idempotencyKey = idempotencyKey))

  /**
   * Posts only a comment. submitTaskWithMedia posts to the same path and also sends media_ids.
   */
  override fun submitTask(
    baseUrl: String,
    accessToken: String,
    id: String,
    comment: String,
    idempotencyKey: String,
  ): RemoteTask = task(
    request(
      baseUrl,
      "POST",
      "/v1/tasks/$id/submit",
      json("comment" to comment),
      accessToken,
      idempotencyKey,
    ),
  )

  /**
   * mediaIds are the ids of RemoteMedia records for this task; they go to the same submit path as
   * submitTask.
   */
  override fun submitTaskWithMedia(
    baseUrl: String,
    accessToken: String,
    taskId: String,
    comment: String,
    mediaIds: List<String>,
    idempotencyKey: String,
  ): RemoteTask = task(
    request(
      baseUrl,
      "POST",
      "/v1/tasks/$taskId/submit",
      JSONObject().apply {
        put("comment", comment)
        put("media_ids", JSONArray(mediaIds))
      },
      accessToken,
      idempotencyKey,
    ),
  )

  /**
   * The reply's upload_url and upload_headers, parsed by media, are what uploadMedia needs next.
   */
  override fun createMedia(
    baseUrl: String,
    accessToken: String,
    taskId: String,
    draft: MediaDraft,
    idempotencyKey: String,
  ): RemoteMedia = media(
    request(
      baseUrl,
      "POST",
      "/v1/tasks/$taskId/media",
      JSONObject().apply {
        put("kind", draft.kind)
        put("content_type", draft.contentType)
        put("size_bytes", draft.sizeBytes)
        put("duration_seconds", draft.durationSeconds)
      },
      accessToken,
      idempotencyKey,
    ),
  )

  /**
   * Posts with no body.
   */
  override fun completeMedia(baseUrl: String, accessToken: String, mediaId: String): RemoteMedia = media(
    request(baseUrl, "POST", "/v1/media/$mediaId/complete", accessToken = accessToken),
  )

  /**
   * The reply is a top-level array, so it is read through requestText rather than request.
   */
  override fun taskMedia(baseUrl: String, accessToken: String, taskId: String): List<RemoteMedia> {
    val arr = JSONArray(requestText(baseUrl, "GET", "/v1/tasks/$taskId/media", accessToken = accessToken))
    return List(arr.length()) { media(arr.getJSONObject(it)) }
  }

  /**
   * PUTs the bytes straight to media.uploadUrl without requestText, so no Authorization or Accept
   * header is added. Only the server-supplied uploadHeaders are sent.
   */
  override fun uploadMedia(media: RemoteMedia, source: InputStream) {
    val connection = URL(media.uploadUrl).openConnection() as HttpURLConnection
    try {
      connection.requestMethod = "PUT"
      connection.connectTimeout = 15_000
      connection.readTimeout = 30_000
      connection.doOutput = true
      // Fixed-length streaming requires source to yield exactly media.sizeBytes bytes. Writing
      // more or fewer makes the upload fail with an IOException.
      connection.setFixedLengthStreamingMode(media.sizeBytes)
      media.uploadHeaders.forEach(connection::setRequestProperty)
      // Both streams are closed by use, including the caller's source, whatever the outcome.
      source.use { input -> connection.outputStream.use { output -> input.copyTo(output) } }
      // A non-2xx status throws ApiException with the fixed code "upload_failed". The finally
      // block still disconnects.
      if (connection.responseCode !in 200..299) {
        throw ApiException(connection.responseCode, "upload_failed", "Не удалось загрузить файл")
      }
    } finally {
      connection.disconnect()
    }
  }

  /**
   * POST with no body. Like the other task transitions, it returns the task as the server now
   * holds it.
   */
  override fun approveTask(
    baseUrl: String,
    accessToken: String,
    id: String,
    idempotencyKey: String,
  ): RemoteTask = task(request(baseUrl, "POST", "/v1/tasks/$id/approve", accessToken = accessToken, idempotencyKey = idempotencyKey))

  /**
   * Same shape as declineTask and cancelTask: the comment goes in the body and the reply is parsed
   * by task.
   */
  override fun reviseTask(
    baseUrl: String,
    accessToken: String,
    id: String,
    comment: String,
    idempotencyKey: String,
  ): RemoteTask = task(
    request(
      baseUrl,
      "POST",
      "/v1/tasks/$id/revision",
      json("comment" to comment),
      accessToken,
      idempotencyKey,
    ),
  )

  override fun declineTask(
    baseUrl: String,
    accessToken: String,
    id: String,
    comment: String,
    idempotencyKey: String,
  ): RemoteTask = task(
    request(
      baseUrl,
      "POST",
      "/v1/tasks/$id/decline",
      json("comment" to comment),
      accessToken,
      idempotencyKey,
    ),
  )

  override fun cancelTask(
    baseUrl: String,
    accessToken: String,
    id: String,
    comment: String,
    idempotencyKey: String,
  ): RemoteTask = task(
    request(
      baseUrl,
      "POST",
      "/v1/tasks/$id/cancel",
      json("comment" to comment),
      accessToken,
      idempotencyKey,
    ),
  )

  /**
   * deadlineAt is sent as a plain string field with no local parsing or checking.
   */
  override fun extendTask(
    baseUrl: String,
    accessToken: String,
    id: String,
    deadlineAt: String,
    idempotencyKey: String,
  ): RemoteTask = task(
    request(
      baseUrl,
      "POST",
      "/v1/tasks/$id/extend",
      json("deadline_at" to deadlineAt),
      accessToken,
      idempotencyKey,
    ),
  )

  /**
   * JSONObject.put returns the same object, so the body is {"amount_kopecks": amount}.
   */
  override fun requestWithdrawal(
    baseUrl: String,
    accessToken: String,
    amountKopecks: Long,
    idempotencyKey: String,
  ): RemoteWithdrawal = withdrawal(
    request(
      baseUrl,
      "POST",
      "/v1/withdrawals",
      JSONObject().put("amount_kopecks", amountKopecks),
      accessToken,
      idempotencyKey,
    ),
  )

  /**
   * POST with no body, but with an idempotency key.
   */
  override fun completeWithdrawal(
    baseUrl: String,
    accessToken: String,
    id: String,
    idempotencyKey: String,
  ): RemoteWithdrawal = withdrawal(
    request(baseUrl, "POST", "/v1/withdrawals/$id/complete", accessToken = accessToken, idempotencyKey = idempotencyKey),
  )

  /**
   * Rejects with a comment; the reply is parsed by withdrawal like the other withdrawal calls.
   */
  override fun rejectWithdrawal(
    baseUrl: String,
    accessToken: String,
    id: String,
    comment: String,
    idempotencyKey: String,
  ): RemoteWithdrawal = withdrawal(
    request(
      baseUrl,
      "POST",
      "/v1/withdrawals/$id/reject",
      json("comment" to comment),
      accessToken,
      idempotencyKey,
    ),
  )

  override fun progress(baseUrl: String, accessToken: String): Progress =
    progress(request(baseUrl, "GET", "/v1/progress", accessToken = accessToken))

  /**
   * Posts the date to repair. The reply is parsed as a full Progress, just like the GET.
   */
  override fun repairStreak(baseUrl: String, accessToken: String, date: String): Progress =
    progress(request(baseUrl, "POST", "/v1/streak/repair", json("date" to date), accessToken))

  override fun collection(baseUrl: String, accessToken: String): RemoteCollection =
    collection(request(baseUrl, "GET", "/v1/collection", accessToken = accessToken))

  /**
   * Posts no body and returns the whole updated collection, not just the purchased item.
   */
  override fun purchaseCosmetic(baseUrl: String, accessToken: String, id: String): RemoteCollection =
    collection(request(baseUrl, "POST", "/v1/cosmetics/$id/purchase", accessToken = accessToken))

  /**
   * lookBody writes all eleven ids. The server's reply is parsed by look, which applies its
   * defaults.
   */
  override fun setLook(baseUrl: String, accessToken: String, look: RemoteLook): RemoteLook =
    look(request(baseUrl, "PUT", "/v1/look", lookBody(look), accessToken))

  /**
   * Returns the chest the gift produced, parsed by chest.
   */
  override fun giftChild(
    baseUrl: String,
    accessToken: String,
    childId: String,
    kind: String,
    message: String,
  ): Chest =
    chest(
      request(
        baseUrl,
        "POST",
        "/v1/children/$childId/gift",
        JSONObject().apply {
          put("kind", kind)
          put("message", message)
        },
        accessToken,
      ),
    )

  override fun chests(baseUrl: String, accessToken: String): List<Chest> {
    val array = JSONArray(requestText(baseUrl, "GET", "/v1/chests", accessToken = accessToken))
    return List(array.length()) { index -> chest(array.getJSONObject(index)) }
  }

  /**
   * Posts an empty "{}" body rather than none.
   */
  override fun openChest(baseUrl: String, accessToken: String, id: String): Chest =
    chest(request(baseUrl, "POST", "/v1/chests/$id/open", JSONObject(), accessToken))

  /**
   * Each id is required. category defaults to "GENERAL", and target and progress default to 0.
   */
  override fun achievements(baseUrl: String, accessToken: String): List<Achievement> {
    val array = JSONArray(requestText(baseUrl, "GET", "/v1/achievements", accessToken = accessToken))
    return List(array.length()) { index ->
      val item = array.getJSONObject(index)
      Achievement(
        id = item.getString("id"),
        title = item.optString("title"),
        description = item.optString("description"),
        category = item.optString("category", "GENERAL"),
        icon = item.optString("icon"),
        target = item.optInt("target"),
        progress = item.optInt("progress"),
        hidden = item.optBoolean("hidden"),
        unlockedAt = item.optString("unlocked_at"),
      )
    }
  }

  /**
   * Maps each item the same way library does, defaulting category to "HOME" and difficulty to
   * "easy".
   */
  override fun starterPack(baseUrl: String, accessToken: String): List<LibraryQuest> {
    val array = JSONArray(requestText(baseUrl, "GET", "/v1/starter-pack", accessToken = accessToken))
    return List(array.length()) { index ->
      val item = array.getJSONObject(index)
      LibraryQuest(
        id = item.getString("id"),
        title = item.optString("title"),
        description = item.optString("description"),
        category = item.optString("category", "HOME"),
        difficulty = item.optString("difficulty", "easy"),
        xp = item.optInt("xp"),
      )
    }
  }

  /**
   * Posts the chosen quest ids with the child id. The reply is an array of the tasks this created.
   */
  override fun enableStarterPack(
    baseUrl: String,
    accessToken: String,
    ids: List<String>,
    childId: String,
  ): List<RemoteTask> {
    val array = JSONArray(
      requestText(
        baseUrl,
        "POST",
        "/v1/starter-pack",
        JSONObject().apply {
          put("ids", JSONArray(ids))
          put("child_id", childId)
        },
        accessToken,
      ),
    )
    return List(array.length()) { index -> task(array.getJSONObject(index)) }
  }

  /**
   * The four fields are passed by position, and each defaults to 0, false or "" when missing.
   */
  override fun boss(baseUrl: String, accessToken: String): Boss {
    val res = request(baseUrl, "GET", "/v1/boss", accessToken = accessToken)
    return Boss(
      res.optInt("hp"),
      res.optInt("damage"),
      res.optBoolean("defeated"),
      res.optString("week_start"),
    )
  }

  override fun library(baseUrl: String, accessToken: String): List<LibraryQuest> {
    val array = JSONArray(requestText(baseUrl, "GET", "/v1/library", accessToken = accessToken))
    return List(array.length()) { index ->
      val item = array.getJSONObject(index)
      LibraryQuest(
        id = item.getString("id"),
        title = item.optString("title"),
        description = item.optString("description"),
        category = item.optString("category", "HOME"),
        difficulty = item.optString("difficulty", "easy"),
        xp = item.optInt("xp"),
      )
    }
  }

  /**
   * Posts an empty "{}" body with an idempotency key; the reply is the task created from the
   * quest.
   */
  override fun takeLibraryQuest(baseUrl: String, accessToken: String, id: String, idempotencyKey: String): RemoteTask =
    task(request(baseUrl, "POST", "/v1/library/$id/take", JSONObject(), accessToken, idempotencyKey))

  override fun buyChest(baseUrl: String, accessToken: String): Chest =
    chest(request(baseUrl, "POST", "/v1/chests/buy", JSONObject(), accessToken))

  /**
   * If the reply lacks "enabled", including an empty body that request turns into {}, the
   * requested value is returned.
   */
  override fun setLibraryEnabled(baseUrl: String, accessToken: String, enabled: Boolean): Boolean =
    request(baseUrl, "PUT", "/v1/family/library", JSONObject().put("enabled", enabled), accessToken)
      .optBoolean("enabled", enabled)

  override fun rewards(baseUrl: String, accessToken: String): List<FamilyReward> {
    val array = JSONArray(requestText(baseUrl, "GET", "/v1/rewards", accessToken = accessToken))
    return List(array.length()) { index -> reward(array.getJSONObject(index)) }
  }

  override fun saveReward(
    baseUrl: String,
    accessToken: String,
    id: String,
    draft: RewardDraft,
  ): FamilyReward {
    // Only the draft fields that are not null are sent, so a PATCH changes just those fields.
    // clear_stock is a separate flag because a null stock already means "leave unchanged".
    val body = JSONObject().apply {
      draft.title?.let { put("title", it) }
      draft.description?.let { put("description", it) }
      draft.icon?.let { put("icon", it) }
      draft.priceCrystals?.let { put("price_crystals", it) }
      draft.stock?.let { put("stock", it) }
      if (draft.clearStock) put("clear_stock", true)
      draft.active?.let { put("active", it) }
    }
    // A blank id creates a new reward, otherwise the existing one is patched.
    val method = if (id.isBlank()) "POST" else "PATCH"
    // Example: id "" posts to "/v1/rewards", while id "r1" patches "/v1/rewards/r1".
    val path = if (id.isBlank()) "/v1/rewards" else "/v1/rewards/$id"
    return reward(request(baseUrl, method, path, body, accessToken))
  }

  override fun redeemReward(
    baseUrl: String,
    accessToken: String,
    id: String,
  ): RewardRedemption =
    redemption(request(baseUrl, "POST", "/v1/rewards/$id/redeem", JSONObject(), accessToken))

  override fun redemptions(
    baseUrl: String,
    accessToken: String,
  ): List<RewardRedemption> {
    val array = JSONArray(requestText(baseUrl, "GET", "/v1/redemptions", accessToken = accessToken))
    return List(array.length()) { index -> redemption(array.getJSONObject(index)) }
  }

  override fun decideRedemption(
    baseUrl: String,
    accessToken: String,
    id: String,
    fulfil: Boolean,
    comment: String,
  ): RewardRedemption {
    // Example: id "r1" with fulfil true gives "/v1/redemptions/r1/fulfil"; with fulfil false it
    // gives "/v1/redemptions/r1/reject".
    val path = "/v1/redemptions/$id/${if (fulfil) "fulfil" else "reject"}"
    return redemption(
      request(
        baseUrl,
        "POST",
        path,
        JSONObject().put("comment", comment),
        accessToken,
      ),
    )
  }

  /**
   * kind is fixed to "PHOTO" and no duration is sent. The reply goes through media, which requires
   * task_id and the other get* fields.
   */
  override fun createRewardMedia(
    baseUrl: String,
    accessToken: String,
    rewardId: String,
    contentType: String,
    sizeBytes: Long,
    idempotencyKey: String,
  ): RemoteMedia = media(
    request(
      baseUrl,
      "POST",
      "/v1/rewards/$rewardId/media",
      JSONObject().apply {
        put("kind", "PHOTO")
        put("content_type", contentType)
        put("size_bytes", sizeBytes)
      },
      accessToken,
      idempotencyKey,
    ),
  )

  /**
   * stock is null when the key is absent or JSON null, and the value otherwise. active defaults to
   * true and priceCrystals to 0.
   */
  private fun reward(value: JSONObject) = FamilyReward(
    id = value.getString("id"),
    title = value.optString("title"),
    description = value.optString("description"),
    icon = value.optString("icon"),
    priceCrystals = value.optInt("price_crystals"),
    stock = if (value.has("stock") && !value.isNull("stock")) value.optInt("stock") else null,
    active = value.optBoolean("active", true),
    imageUrl = value.optString("image_url"),
  )

  /**
   * Only id is required. status defaults to "REQUESTED" and every other string field defaults to
   * "".
   */
  private fun redemption(value: JSONObject) = RewardRedemption(
    id = value.getString("id"),
    rewardId = value.optString("reward_id"),
    childId = value.optString("child_id"),
    childName = value.optString("child_name"),
    title = value.optString("title"),
    priceCrystals = value.optInt("price_crystals"),
    status = value.optString("status", "REQUESTED"),
    comment = value.optString("comment"),
    requestedAt = value.optString("requested_at"),
    decidedAt = value.optString("decided_at"),
  )

  /**
   * source defaults to "EVENT", rarity to "COMMON" and coinsInstead to 0.
   */
  private fun chest(value: JSONObject) = Chest(
    id = value.getString("id"),
    source = value.optString("source", "EVENT"),
    rarity = value.optString("rarity", "COMMON"),
    cosmeticId = value.optString("cosmetic_id"),
    coinsInstead = value.optInt("coins_instead"),
    message = value.optString("message"),
    openedAt = value.optString("opened_at"),
  )

  /**
   * Writes the same eleven keys that look reads back.
   */
  private fun lookBody(look: RemoteLook) = JSONObject().apply {
    put("character_id", look.characterId)
    put("skin_id", look.skinId)
    put("clothes_id", look.clothesId)
    put("hair_id", look.hairId)
    put("shoes_id", look.shoesId)
    put("headwear_id", look.headwearId)
    put("accessory_id", look.accessoryId)
    put("emotion_id", look.emotionId)
    put("background_id", look.backgroundId)
    put("card_id", look.cardId)
    put("title_id", look.titleId)
  }

  /**
   * characterId defaults to "girl". Blank shoes are derived from it: with character "girl" and no
   * shoes_id, shoesId becomes "girl_shoes_01".
   */
  private fun look(value: JSONObject): RemoteLook {
    val characterId = value.optString("character_id", "girl")
    return RemoteLook(
      characterId = characterId,
      skinId = value.optString("skin_id"),
      clothesId = value.optString("clothes_id"),
      hairId = value.optString("hair_id"),
      shoesId = value.optString("shoes_id").ifBlank { "${characterId}_shoes_01" },
      headwearId = value.optString("headwear_id"),
      accessoryId = value.optString("accessory_id"),
      emotionId = value.optString("emotion_id"),
      backgroundId = value.optString("background_id"),
      cardId = value.optString("card_id"),
      titleId = value.optString("title_id"),
    )
  }

  /**
   * Both the items and sets arrays may be absent and then give empty lists. A missing look object
   * falls back to RemoteLook() with its defaults.
   */
  private fun collection(value: JSONObject): RemoteCollection {
    val itemsArr = value.optJSONArray("items")
    val setsArr = value.optJSONArray("sets")
    return RemoteCollection(
      items = List(itemsArr?.length() ?: 0) { i ->
        val o = itemsArr!!.getJSONObject(i)
        // Arguments are positional. id and kind are required, and the rest default to "", false or
        // 0.
        Cosmetic(
          o.getString("id"), o.getString("kind"), o.optString("character_id"),
          o.optString("layer"), o.optString("rarity"), o.optString("set_id"),
          o.optString("unlock_kind"), o.optString("unlock_label"),
          o.optBoolean("unlocked"), o.optInt("unlock_value"),
        )
      },
      sets = List(setsArr?.length() ?: 0) { i ->
        val o = setsArr!!.getJSONObject(i)
        val items = o.optJSONArray("items")
        // id and title are required, and the set's item list holds plain strings.
        CosmeticSet(
          o.getString("id"), o.getString("title"),
          List(items?.length() ?: 0) { j -> items!!.getString(j) },
          o.optBoolean("completed"),
        )
      },
      look = value.optJSONObject("look")?.let { look(it) } ?: RemoteLook(),
    )
  }

  /**
   * Every core field is read with get*, so a reply missing one throws JSONException. stats is
   * optional.
   */
  private fun progress(value: JSONObject): Progress {
    val stats = value.optJSONObject("stats")
    return Progress(
      level = value.getInt("level"),
      xp = value.getInt("xp"),
      xpIntoLevel = value.getInt("xp_into_level"),
      xpForNext = value.getInt("xp_for_next"),
      career = value.getString("career"),
      coins = value.getInt("coins"),
      streak = value.getInt("streak"),
      freezesLeft = value.getInt("freezes_left"),
      repairableDate = value.optString("repairable_date"),
      stats = buildMap {
        // Each stats key becomes a map entry, and its value is read with getInt.
        stats?.keys()?.forEach { key -> put(key, stats.getInt(key)) }
      },
    )
  }

  /**
   * Every auth call is a POST sent without a bearer token.
   */
  private fun auth(baseUrl: String, path: String, body: JSONObject, idempotencyKey: String? = null): AuthSession =
    authSession(request(baseUrl, "POST", path, body, idempotencyKey = idempotencyKey))

  /**
   * The tokens sit at the same level as user, family and role, so identity reads from this same
   * object.
   */
  private fun authSession(value: JSONObject): AuthSession =
    AuthSession(
      identity = identity(value),
      access = Access(value.getString("access_token"), value.getString("access_expires_at")),
      refreshToken = value.getString("refresh_token"),
    )

  /**
   * user and family are required objects. Only the user's email is optional.
   */
  private fun identity(value: JSONObject): Identity {
    val user = value.getJSONObject("user")
    val family = value.getJSONObject("family")
    return Identity(
      user = User(user.getString("id"), user.optString("email"), user.getString("name")),
      family = Family(family.getString("id"), family.getString("name")),
      role = value.getString("role"),
    )
  }

  /**
   * A blank or missing deadline_at becomes null, mirroring createTask, which sends null as "".
   * category defaults to "HOME" and origin to "PARENT".
   */
  private fun task(value: JSONObject) = RemoteTask(
    id = value.getString("id"),
    childId = value.getString("child_id"),
    title = value.getString("title"),
    description = value.getString("description"),
    rewardKopecks = value.getLong("reward_kopecks"),
    xp = value.getInt("xp"),
    difficulty = value.getString("difficulty"),
    category = value.optString("category", "HOME"),
    origin = value.optString("origin", "PARENT"),
    deadlineAt = value.optString("deadline_at").ifBlank { null },
    status = value.getString("status"),
    statusComment = value.optString("status_comment"),
    requireComment = value.optBoolean("require_comment"),
    requirePhoto = value.optBoolean("require_photo"),
    requireVideo = value.optBoolean("require_video"),
    submissionComment = value.optString("submission_comment"),
    approvedAt = value.optString("approved_at"),
    childName = value.optString("child_name"),
    submittedAt = value.optString("submitted_at"),
  )

  /**
   * upload_headers is optional and becomes an empty map if missing. uploadUrl and viewUrl default
   * to "".
   */
  private fun media(value: JSONObject): RemoteMedia {
    val headers = value.optJSONObject("upload_headers")
    return RemoteMedia(
      id = value.getString("id"),
      taskId = value.getString("task_id"),
      kind = value.getString("kind"),
      contentType = value.getString("content_type"),
      sizeBytes = value.getLong("size_bytes"),
      durationSeconds = value.optInt("duration_seconds"),
      status = value.getString("status"),
      uploadUrl = value.optString("upload_url"),
      uploadHeaders = buildMap {
        headers?.keys()?.forEach { key -> put(key, headers.getString(key)) }
      },
      viewUrl = value.optString("view_url"),
    )
  }

  private fun familySettings(value: JSONObject) = FamilySettings(
    timezone = value.getString("timezone"),
    quietStartMinute = value.getInt("quiet_start_minute"),
    quietEndMinute = value.getInt("quiet_end_minute"),
  )

  private fun withdrawal(value: JSONObject) = RemoteWithdrawal(
    id = value.getString("id"),
    amountKopecks = value.getLong("amount_kopecks"),
    status = value.getString("status"),
    comment = value.optString("comment"),
    requestedAt = value.optString("requested_at"),
  )

  /**
   * A blank body, including the "" returned for 204, becomes an empty JSONObject. Callers using
   * opt* then get defaults, while get* throws.
   */
  private fun request(
    baseUrl: String,
    method: String,
    path: String,
    body: JSONObject? = null,
    accessToken: String? = null,
    idempotencyKey: String? = null,
  ): JSONObject {
    val text = requestText(baseUrl, method, path, body, accessToken, idempotencyKey)
    return if (text.isBlank()) JSONObject() else JSONObject(text)
  }

  private fun requestText(
    baseUrl: String,
    method: String,
    path: String,
    body: JSONObject? = null,
    accessToken: String? = null,
    idempotencyKey: String? = null,
  ): String {
    val url = URL(baseUrl.trimEnd('/') + path)
    val connection = url.openConnection() as HttpURLConnection
    return try {
      connection.apply {
        try {
          requestMethod = method
        } catch (_: ProtocolException) {
          // A connection that refuses the method (the JDK one refuses PATCH) sends it as a POST
          // with the method in X-HTTP-Method-Override.
          requestMethod = "POST"
          setRequestProperty("X-HTTP-Method-Override", method)
        }
        // Connect and read timeouts are 10 seconds each; openNotificationStream and uploadMedia
        // set their own.
        connectTimeout = 10_000
        readTimeout = 10_000
        setRequestProperty("Accept", "application/json")
        accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
        idempotencyKey?.let { setRequestProperty("Idempotency-Key", it) }
        if (body != null) {
          doOutput = true
          setRequestProperty("Content-Type", "application/json; charset=utf-8")
          // Opening outputStream connects the request, so every header must be set before this
          // line. The writer is closed by use, which sends the body.
          OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }
      }
      // A 204 returns "" before any stream is touched.
      if (connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT) return ""
      // A non-2xx reply is read from errorStream, which may be null. orEmpty then turns the
      // missing text into "".
      val stream = if (connection.responseCode in 200..299) {
        connection.inputStream
      } else {
        connection.errorStream
      }
      val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
      if (connection.responseCode !in 200..299) {
        // Expects an error body shaped like {"error":{"code":..,"message":..}}. A non-JSON body
        // gives an empty code and the message "HTTP 500" for a 500 status.
        val error = runCatching { JSONObject(text) }.getOrNull()?.optJSONObject("error")
        throw ApiException(
          status = connection.responseCode,
          code = error?.optString("code").orEmpty(),
          message = error?.optString("message").orEmpty().ifBlank { "HTTP ${connection.responseCode}" },
        )
      }
      text
    } finally {
      // Runs on every path, including the early 204 return and the thrown ApiException.
      connection.disconnect()
    }
  }

  /**
   * Takes only string values. Bodies that need numbers, booleans or arrays are built with
   * JSONObject directly.
   */
  private fun json(vararg values: Pair<String, String>): JSONObject =
    JSONObject().apply { values.forEach { (key, value) -> put(key, value) } }
}
