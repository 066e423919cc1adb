/*
 * Builds the parent dashboard's display model from workspace data. dashboardModel sorts tasks by
 * status into review, overdue, unclaimed and upcoming-deadline lists. It formats money through the
 * caller's money function and times through instantOf, deadlineDetail and age. The clock is read
 * only from the now and zone parameters. A null workspace yields empty lists, a money(0) balance
 * and the no-tasks focus text.
 */
package ru.dratador.app.ui.parent

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.WorkspaceData

// Statuses of tasks that are still open, including expired ones.
private val openStatuses = setOf(
    "AVAILABLE", "ACCEPTED", "SUBMITTED", "REVISION_REQUESTED", "EXPIRED",
)
/**
 * Day, abbreviated month and 24-hour time; the month name follows the default locale because no
 * locale is given.
 */
private val stamp = DateTimeFormatter.ofPattern("d MMM, HH:mm")

fun dashboardModel(
    workspace: WorkspaceData?,
    money: (Long) -> String,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): ParentDashboardModel {
    val tasks = workspace?.tasks.orEmpty()
    // Midnight on the Monday of the current ISO week in zone; a Sunday moves back six days, and a
    // Monday stays put.
    val monday = now.atZone(zone).toLocalDate()
        .with(DayOfWeek.MONDAY)
        .atStartOfDay(zone)
        .toInstant()
    // Counts tasks approved at or after that Monday midnight; a missing or unparsable approvedAt
    // gives null, which is not false, so those tasks are skipped.
    val approvedThisWeek = tasks.count { instantOf(it.approvedAt)?.isBefore(monday) == false }
    val active = tasks.filter { it.status in openStatuses }
    val expired = tasks.filter { it.status == "EXPIRED" }
    // Blank names are dropped, falling back to distinct task child names when no child record has
    // a name; singleOrNull then gives empty text for zero or several names.
    val childName = workspace?.children.orEmpty()
        .map { it.name }
        .filter { it.isNotBlank() }
        .ifEmpty { tasks.mapNotNull { it.childName.takeIf(String::isNotBlank) }.distinct() }
        .singleOrNull().orEmpty()
    // A missing workspace or wallet is shown as money(0).
    val childBalance = money(workspace?.wallet?.balanceKopecks ?: 0L)
    // Items are tagged with the child's name only when there are several children.
    val childNames = workspace?.children.orEmpty().map { it.name }.filter { it.isNotBlank() }
        .ifEmpty { tasks.mapNotNull { it.childName.takeIf(String::isNotBlank) }.distinct() }
    fun childOf(task: RemoteTask) = if (childNames.size > 1) task.childName else ""

    // Lists keep workspace task order, except deadlines, which are sorted by the raw deadlineAt
    // text rather than the parsed instant.
    return ParentDashboardModel(
        childName = childName,
        childBalance = childBalance,
        children = childNames,
        review = tasks.filter { it.status == "SUBMITTED" }.map { task ->
            ReviewItem(
                id = task.id,
                title = task.title,
                submittedAgo = age(task.submittedAt, now),
                proof = proofOf(task),
                childName = childOf(task),
            )
        },
        overdue = expired.map { task ->
            AttentionItem(task.id, task.title, deadlineDetail(task, zone, "Срок был "), childName = childOf(task))
        },
        unclaimed = tasks.filter { it.status == "AVAILABLE" }.map { task ->
            AttentionItem(
                id = task.id,
                title = task.title,
                detail = deadlineDetail(task, zone, "Срок ").ifBlank { "Без срока" },
                childName = childOf(task),
            )
        },
        deadlines = active.filter { it.status == "ACCEPTED" || it.status == "REVISION_REQUESTED" }
            .filter { instantOf(it.deadlineAt)?.isAfter(now) == true }
            .sortedBy { it.deadlineAt }
            .map { task ->
                AttentionItem(task.id, task.title, deadlineDetail(task, zone, "Срок "), childName = childOf(task))
            },
        withdrawals = workspace?.wallet?.withdrawals.orEmpty()
            .filter { it.status == "PENDING" }
            .map { WithdrawalRequest(it.id, money(it.amountKopecks), age(it.requestedAt, now)) },
        weekly = WeeklyProgress(
            approvedTasks = approvedThisWeek,
            focus = when {
                // Empty tasks is checked first so an empty workspace never reads as all closed;
                // expired precedes active because active also contains EXPIRED tasks.
                tasks.isEmpty() -> "Заданий пока нет"
                expired.isNotEmpty() -> "Просрочено: ${expired.size}"
                active.isEmpty() -> "Всё закрыто"
                else -> "В работе: ${active.size}"
            },
        ),
    )
}

/**
 * Null, blank or unparsable text all give null instead of throwing.
 */
fun instantOf(value: String?): Instant? =
    if (value.isNullOrBlank()) null else runCatching { Instant.parse(value) }.getOrNull()

/**
 * Gives empty text when the deadline does not parse, so callers can substitute their own wording,
 * as the unclaimed list does with ifBlank.
 */
fun deadlineDetail(task: RemoteTask, zone: ZoneId, prefix: String): String =
    instantOf(task.deadlineAt)?.let { prefix + stamp.format(it.atZone(zone)) }.orEmpty()

// Lists the kinds of proof the task requires.
private fun proofOf(task: RemoteTask): String {
    val parts = listOfNotNull(
        "комментарий".takeIf { task.requireComment },
        "фото".takeIf { task.requirePhoto },
        "видео".takeIf { task.requireVideo },
    )
    // Required comment and photo give "комментарий, фото".
    return if (parts.isEmpty()) "без подтверждения" else parts.joinToString(", ")
}

/**
 * Buckets elapsed time, rounding down: 90 minutes gives "1 ч назад" and 36 hours gives "1 дн
 * назад".
 */
fun age(timestamp: String, now: Instant): String {
    val instant = instantOf(timestamp) ?: return "время неизвестно"
    val elapsed = Duration.between(instant, now)
    return when {
        // Timestamps later than now are treated as just now.
        elapsed.isNegative -> "только что"
        elapsed < Duration.ofMinutes(1) -> "только что"
        elapsed < Duration.ofHours(1) -> "${elapsed.toMinutes()} мин назад"
        elapsed < Duration.ofDays(1) -> "${elapsed.toHours()} ч назад"
        else -> "${elapsed.toDays()} дн назад"
    }
}
