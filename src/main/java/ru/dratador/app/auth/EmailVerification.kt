/*
 * Closed set of two outcomes: a session, which may be null, or a registration token.
 */
package ru.dratador.app.auth

sealed interface EmailVerification {
    data class SessionReady(val session: AuthSession? = null) : EmailVerification
    data class RegistrationRequired(val registrationToken: String) : EmailVerification
}
