package ru.dratador.app.auth

/**
 * What survives a restart: the server the session belongs to and its refresh token. The access
 * token is never stored; restore() gets a fresh one.
 */
data class StoredSession(val baseUrl: String, val refreshToken: String)
