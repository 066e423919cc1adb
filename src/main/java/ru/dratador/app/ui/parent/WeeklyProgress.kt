package ru.dratador.app.ui.parent

/**
 * The completed count is an Int; summary is free text shown alongside it.
 */
data class WeeklyProgress(val completed: Int, val summary: String)
