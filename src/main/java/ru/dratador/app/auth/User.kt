package ru.dratador.app.auth

/**
 * email is empty for a child, who signs in without one.
 */
data class User(val id: String, val email: String, val name: String)
