/*
 * Pairs a User with a Family and a role held as a plain string.
 */
package ru.dratador.app.auth

data class Identity(
    val user: User,
    val family: Family,
    val role: String,
)
