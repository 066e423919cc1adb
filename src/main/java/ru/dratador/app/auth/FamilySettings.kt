/*
 * Holds a family's timezone string and two integer quiet-period bounds, none defaulted.
 */
package ru.dratador.app.auth

data class FamilySettings(
    val timezone: String,
    val quietStartMinute: Int,
    val quietEndMinute: Int,
)
