/*
 * Lists every task a parent set, each as a card with its child, a status label and a deadline
 * line, followed by buttons that depend on the status. Open statuses allow cancel and extend, and
 * SUBMITTED allows cancel, revise and approve; any other status gets no buttons. Each button only
 * passes the task id to a callback. statusLabel turns backend status codes into Russian text, and
 * unknown codes vanish because blank lines are filtered out.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.time.ZoneId

import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestTokens

/**
 * Shorthand for the singleton holding this screen's button contents and empty placeholder.
 */
private val texts = ParentTasksScreenSingletons

// Statuses a parent can still cancel or give another day.
private val openStatuses = setOf("AVAILABLE", "ACCEPTED", "REVISION_REQUESTED", "EXPIRED")

/**
 * The parent's quest list. An open quest can be cancelled or given another day; a submitted one
 * cancelled, sent back ("На доработку" hands the id on: the caller asks for the comment) or accepted.
 */
@Composable
fun ParentTasksScreen(
    tasks: List<RemoteTask>,
    onBack: () -> Unit,
    onCreateTask: () -> Unit,
    onCancel: (String) -> Unit,
    onExtend: (String) -> Unit,
    onRevise: (String) -> Unit,
    onApprove: (String) -> Unit,
    modifier: Modifier = Modifier,
    zone: ZoneId = ZoneId.systemDefault(),
) {
    LazyColumn(
        modifier.fillMaxSize().testTag("parent-tasks"),
        contentPadding = PaddingValues(QuestTokens.space4),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
    ) {
        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title's weight(1f) takes the spare width, which pushes create to the row's
                // end.
                TextButton(onClick = onBack, Modifier.defaultMinSize(minHeight = 48.dp), content = texts.backLabel)
                Text("Задания", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                Button(onClick = onCreateTask, Modifier.defaultMinSize(minHeight = 48.dp), content = texts.createTaskLabel)
            }
        }
        // With no tasks, one placeholder item is shown and the items call below adds nothing.
        if (tasks.isEmpty()) item(content = texts.noTasksItem)
        // Keys are task ids, so they must be distinct, because LazyColumn rejects duplicate keys.
        items(tasks, key = { it.id }) { task ->
            GlassSurface(Modifier.fillMaxWidth().testTag("task:${task.id}")) {
                Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                    Text(task.title, style = MaterialTheme.typography.titleSmall)
                    // The deadline line comes from deadlineDetail with the screen's zone and the
                    // "Срок " prefix. Any blank line, such as the label of an unknown status, is
                    // left out.
                    listOf(task.childName, statusLabel(task.status), deadlineDetail(task, zone, "Срок "))
                        .filter(String::isNotBlank)
                        .forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
                        // The two status checks never both hold, since SUBMITTED is not an open
                        // status.
                        if (task.status in openStatuses) {
                            TextButton(onClick = { onCancel(task.id) }, Modifier.defaultMinSize(minHeight = 48.dp),
                                content = texts.cancelOpenLabel)
                            OutlinedButton(onClick = { onExtend(task.id) }, Modifier.defaultMinSize(minHeight = 48.dp),
                                content = texts.extendLabel)
                        }
                        if (task.status == "SUBMITTED") {
                            // Cancelling a submitted task uses the same onCancel as cancelling an
                            // open one; only the label differs.
                            TextButton(onClick = { onCancel(task.id) }, Modifier.defaultMinSize(minHeight = 48.dp),
                                content = texts.cancelSubmittedLabel)
                            OutlinedButton(onClick = { onRevise(task.id) }, Modifier.defaultMinSize(minHeight = 48.dp),
                                content = texts.reviseLabel)
                            Button(onClick = { onApprove(task.id) }, Modifier.defaultMinSize(minHeight = 48.dp),
                                content = texts.approveLabel)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps backend status codes to display text; an unknown code gives an empty string, which the card
 * then drops.
 */
private fun statusLabel(status: String): String = when (status) {
    "AVAILABLE" -> "Ждёт, когда возьмут"
    "ACCEPTED" -> "В работе"
    "SUBMITTED" -> "На проверке"
    "REVISION_REQUESTED" -> "На доработке"
    "EXPIRED" -> "Срок прошёл"
    "APPROVED" -> "Выполнено"
    "DECLINED" -> "Отказ"
    "CANCELLED" -> "Отменено"
    else -> ""
}
