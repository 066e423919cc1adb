/*
 * Immutable pair of a challenge id and a token, compared by value.
 */
package ru.dratador.app.auth

data class EmailAuthLink(val challengeId: String, val token: String)
