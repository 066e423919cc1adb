/*
 * Lays out the parent dashboard as one lazy list built from a ParentDashboardModel. A header and a
 * create button come first, then five sections. Each section is a title item followed by either an
 * empty placeholder or one card per entry: section builds rows with buttons, and attention builds
 * the read-only lists. Every card drops blank detail lines and carries a test tag made from its
 * kind and id, and every button only passes an id to the caller's callbacks.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.QuestTokens

/**
 * Shorthand for the singleton holding this screen's button contents and empty placeholders.
 */
private val texts = ParentDashboardScreenSingletons

/** A placeholder for a section with nothing in it. */
@Composable
fun EmptyQueue(text: String) {
    // Uses the muted onSurfaceVariant colour so the placeholder reads as secondary to the section
    // titles.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The parent's home: the child and balance, a new quest, then what needs attention: submissions to
 * review, overdue quests, quests nobody took, coming deadlines and withdrawals, and the week.
 * "На доработку" and "Отклонить" hand the id on: the caller asks for the comment or reason.
 */
@Composable
fun ParentDashboardScreen(
    model: ParentDashboardModel,
    onCreateTask: () -> Unit,
    onReview: (String) -> Unit,
    onRevise: (String) -> Unit,
    onCompleteWithdrawal: (String) -> Unit,
    onRejectWithdrawal: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every section below adds its own items to this list, so their order here is their order on
    // screen.
    LazyColumn(
        modifier.fillMaxSize().testTag("parent-dashboard"),
        contentPadding = PaddingValues(QuestTokens.space4),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                // A blank childName falls back to all children joined by commas; for example,
                // children Аня and Петя give "Аня, Петя".
                Text(
                    model.childName.ifBlank { model.children.joinToString(", ") },
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text("На счету: ${model.childBalance}", style = MaterialTheme.typography.titleMedium)
            }
        }
        item {
            Button(
                onClick = onCreateTask,
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
                content = texts.createTaskLabel,
            )
        }
        // Card drops blank lines, so a ReviewItem with an empty childName shows only the
        // submitted-ago and proof lines.
        section("Ждут проверки", QuestIcons.reviewQueue, model.review, texts.noReviews) { item ->
            Card(item.title, listOf(item.childName, "Сдано ${item.submittedAgo}", "Нужно: ${item.proof}"), "review:${item.id}") {
                // Both buttons pass only the id; approving, and asking for a revision comment,
                // happen in the caller.
                Button(
                    onClick = { onReview(item.id) },
                    modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                    content = texts.reviewLabel,
                )
                OutlinedButton(
                    onClick = { onRevise(item.id) },
                    modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                    content = texts.reviseLabel,
                )
            }
        }
        // The three attention sections put the title in each card's tag, so one id in two sections
        // still gets distinct tags, such as "attention:Просрочены:t1".
        attention("Просрочены", QuestIcons.overdue, model.overdue, texts.noOverdue)
        attention("Никто не взял", QuestIcons.quests, model.unclaimed, texts.noUnclaimed)
        attention("Скоро срок", QuestIcons.deadline, model.deadlines, texts.noDeadlines)
        // Withdrawals show the amount as the title and the request as their only detail line.
        section("Просят вывести", QuestIcons.withdrawal, model.withdrawals, texts.noWithdrawals) { item ->
            Card(item.amount, listOf(item.requested), "withdrawal:${item.id}") {
                Button(
                    onClick = { onCompleteWithdrawal(item.id) },
                    modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                    content = texts.completeWithdrawalLabel,
                )
                TextButton(
                    onClick = { onRejectWithdrawal(item.id) },
                    modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                    content = texts.rejectWithdrawalLabel,
                )
            }
        }
        // The weekly summary is always shown and has no empty state.
        item {
            GlassSurface(Modifier.fillMaxWidth().testTag("weekly")) {
                Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                    Text("Неделя", style = MaterialTheme.typography.titleMedium)
                    Text("Одобрено: ${model.weekly.approvedTasks}")
                    Text(model.weekly.focus, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** A section: its title, then a row per entry, or [empty] when there are none. */
private fun <T> LazyListScope.section(
    title: String,
    icon: Int,
    entries: List<T>,
    empty: @Composable LazyItemScope.() -> Unit,
    row: @Composable (T) -> Unit,
) {
    // Emits one title item plus either one placeholder item or one item per entry; for example,
    // three entries give four items.
    item { SectionTitle(title, icon) }
    if (entries.isEmpty()) item(content = empty) else items(entries) { row(it) }
}

/** A section of attention items, which carry no actions. */
private fun LazyListScope.attention(
    title: String,
    icon: Int,
    entries: List<AttentionItem>,
    empty: @Composable LazyItemScope.() -> Unit,
) {
    item { SectionTitle(title, icon) }
    // Uses the same layout as section, with the row fixed to an action-less Card.
    if (entries.isEmpty()) item(content = empty)
    else items(entries) { Card(it.title, listOf(it.childName, it.detail), "attention:$title:${it.id}") }
}

@Composable
private fun SectionTitle(title: String, icon: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative because the title next to it carries the meaning, so it has no
        // content description.
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
    }
}

/** One entry: its title, its non-blank detail lines and its buttons, if any. */
@Composable
private fun Card(title: String, lines: List<String>, tag: String, actions: (@Composable () -> Unit)? = null) {
    GlassSurface(Modifier.fillMaxWidth().testTag(tag)) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            lines.filter(String::isNotBlank).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            // A null actions adds no button row, which is how attention cards come out without
            // buttons.
            actions?.let { Row(horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2)) { it() } }
        }
    }
}
