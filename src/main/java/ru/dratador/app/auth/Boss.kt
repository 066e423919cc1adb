/*
 * Immutable boss state whose every field has a default, so Boss() needs no arguments.
 */
package ru.dratador.app.auth

data class Boss(
    val hp: Int=0,
    val damage: Int=0,
    val defeated: Boolean=false,
    val weekStart: String="",
)
