/*
 * Holds a challenge id plus expiry and resend times, kept as plain strings.
 */
package ru.dratador.app.auth

data class EmailChallenge(val id: String, val expiresAt: String, val resendAt: String)
