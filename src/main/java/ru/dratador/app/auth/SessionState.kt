/*
 * Lists the states SessionController emits; only Authenticated carries identity and access, and
 * AuthRejected may name the rejected registration field.
 */
package ru.dratador.app.auth

sealed interface SessionState {
  data object Loading : SessionState
  data object Authenticating : SessionState

  data class Authenticated(
    val identity: Identity,
    val access: Access,
  ) : SessionState

  data object SignedOut : SessionState

  data class Retryable(val message: String) : SessionState

  data class AuthRejected(
    val message: String,
    val field: String = "",
  ) : SessionState
}
