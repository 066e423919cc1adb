/*
 * Carries a recurrence rule with optional weekdays, day interval and end value.
 */
package ru.dratador.app.auth

data class RecurrenceRequest(
    val rule: String,
    val weekdays: List<Int> = emptyList(),
    val intervalDays: Int = 0,
    val endsAt: String? = null
)
