/*
 * Sets or clears the push token on the server at baseUrl.
 */
package ru.dratador.app.auth

interface PushClient {
    fun setPushToken(baseUrl: String, accessToken: String, provider: String, token: String)
    fun clearPushToken(baseUrl: String, accessToken: String)
}
