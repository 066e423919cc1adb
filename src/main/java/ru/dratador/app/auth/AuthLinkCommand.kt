/*
 * Holds the two commands a link can carry: an invite join or an email verification.
 */
package ru.dratador.app.auth

internal sealed interface AuthLinkCommand {
    data class JoinChild(val code: String) : AuthLinkCommand
    data class VerifyEmail(val challengeId: String, val token: String) : AuthLinkCommand
}
