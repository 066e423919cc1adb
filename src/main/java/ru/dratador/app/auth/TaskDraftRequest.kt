package ru.dratador.app.auth

/**
 * A new task as the parent sends it. childId names the child who gets the task; a null deadlineAt
 * or recurrence means none.
 */
data class TaskDraftRequest(
    val childId: String,
    val title: String,
    val description: String = "",
    val rewardKopecks: Long = 0,
    val difficulty: String = "normal",
    val category: String = "HOME",
    val deadlineAt: String? = null,
    val requireComment: Boolean = false,
    val requirePhoto: Boolean = false,
    val requireVideo: Boolean = false,
    val recurrence: RecurrenceRequest? = null,
)
