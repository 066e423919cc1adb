package ru.dratador.app.ui.parent

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

import ru.dratador.app.auth.RecurrenceRequest
import ru.dratador.app.auth.TaskDraftRequest

/**
 * All defaults give a blank draft: daily non-recurring home task, normal difficulty, comment
 * required, reminders on. Dates are nullable Longs, so null means unset, while text fields use
 * empty strings for unset. childId is the child who gets the task, empty until one is chosen.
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
    val childId: String = "",
)

/**
 * The request the parent sends for this draft, for the chosen child: the reward in roubles becomes
 * kopecks. A date alone is due at 23:59 that day and a time alone today, both in [zone]; the
 * recurrence ends at 23:59 of its end date.
 */
fun TaskDraft.toRequest(zone: ZoneId = ZoneId.systemDefault()): TaskDraftRequest = TaskDraftRequest(
    childId = childId,
    title = title.trim(),
    description = description.trim(),
    rewardKopecks = rewardKopecks(reward) ?: 0,
    difficulty = difficulty.name.lowercase(),
    category = category.name,
    deadlineAt = timeOf(deadline).let { time ->
        val date = deadlineDate?.let(::dayOf) ?: LocalDate.now(zone).takeIf { time != null }
        date?.atTime(time ?: endOfDay)?.atZone(zone)?.toInstant()?.toString()
    },
    requireComment = needsComment,
    requirePhoto = needsPhoto,
    requireVideo = needsVideo,
    recurrence = RecurrenceRequest(
        rule = recurrenceRule,
        weekdays = if (recurrenceRule == "weekdays") weekdays.sorted() else emptyList(),
        intervalDays = if (recurrenceRule == "interval") schedule.toIntOrNull() ?: 0 else 0,
        endsAt = recurrenceEndDate?.let { dayOf(it).atTime(endOfDay).atZone(zone).toInstant().toString() },
    ).takeIf { recurring },
)

private val endOfDay = LocalTime.of(23, 59)

/** The date picker gives the chosen day as its UTC midnight. */
private fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

/** Strict HH:MM, else null. */
internal fun timeOf(value: String): LocalTime? =
    runCatching { LocalTime.parse(value) }.getOrNull()?.takeIf { value.length == 5 }

/** Whole roubles as kopecks; null for a blank or too large amount. */
internal fun rewardKopecks(value: String): Long? = value.toLongOrNull()?.takeIf { it <= Long.MAX_VALUE / 100 }?.times(100)
