package ru.dratador.app.ui.parent

/**
 * The approved count is an Int; focus is free text shown alongside it.
 */
data class WeeklyProgress(val approvedTasks: Int, val focus: String)
