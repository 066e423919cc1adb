/*
 * Invite data in which link defaults to payload and qrPayload defaults to link.
 */
package ru.dratador.app.auth

data class Invite(
    val code: String,
    val payload: String,
    val expiresAt: String,
    val childName: String = "",
    val link: String = payload,
    val qrPayload: String = link,
)
