package ru.dratador.app.ui.parent

/**
 * All defaults give a blank draft: daily non-recurring home task, normal difficulty, comment
 * required, reminders on. Dates are nullable Longs, so null means unset, while text fields use
 * empty strings for unset.
 */
data class TaskDraft(
    val title: String = "",
    val description: String = "",
    val category: QuestCategory = QuestCategory.HOME,
    val recurring: Boolean = false,
    val recurrenceRule: String = "daily",
    val weekdays: Set<Int> = emptySet(),
    val schedule: String = "",
    val deadline: String = "",
    val deadlineDate: Long? = null,
    val recurrenceEndDate: Long? = null,
    val reminders: Boolean = true,
    val reward: String = "",
    val difficulty: QuestDifficulty = QuestDifficulty.NORMAL,
    val needsComment: Boolean = true,
    val needsPhoto: Boolean = false,
    val needsVideo: Boolean = false,
    val error: String? = null,
    val errorField: WizardField? = null,
)
