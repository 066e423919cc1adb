/*
 * Holds a token string paired with its expiry, both kept as text.
 */
package ru.dratador.app.auth

data class Access(
    val token: String,
    val expiresAt: String
)
