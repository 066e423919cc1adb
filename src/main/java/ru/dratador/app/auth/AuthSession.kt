/*
 * Groups one session's identity, its access value and its refresh token.
 */
package ru.dratador.app.auth

data class AuthSession(
    val identity: Identity,
    val access: Access,
    val refreshToken: String,
)
