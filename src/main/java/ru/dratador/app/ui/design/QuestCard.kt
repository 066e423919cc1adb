/*
 * Builds a quest card from QuestCardModel. It shows the title with an optional state label, the
 * reward line, optional note, deadline and proof lines, and an action row. The only local state is
 * confirmDecline, which is keyed by the model id. "Взять" appears only for AVAILABLE quests.
 * Decline appears for AVAILABLE, TAKEN and REWORK quests when onDecline is given, and it first
 * opens a QuestDialog; only that dialog's confirm button calls onDecline.
 */
package ru.dratador.app.ui.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Карточка задания на стекле: название, награда, статус, заметка, срок и нужное
 * подтверждение. Тап по карточке — [onOpen]; доступное задание можно взять ([onTake]);
 * при [onDecline] открытое задание можно отклонить — после подтверждения в диалоге.
 */
@Composable
fun QuestCard(
    model: QuestCardModel,
    onOpen: () -> Unit = {},
    onTake: () -> Unit = {},
    onDecline: (() -> Unit)? = null,
) {
    // Keyed by model.id, so a card recomposed for a different quest starts with the confirmation
    // closed, while the same quest keeps an open dialog across recompositions.
    var confirmDecline by remember(model.id) { mutableStateOf(false) }
    GlassSurface(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onOpen)
            .testTag("quest-card:${model.id}"),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title's weight keeps the state label pushed to the right end of the row.
                Text(model.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // UNKNOWN has an empty label, so no status is shown for it.
                if (model.state.label.isNotEmpty()) {
                    Text(
                        model.state.label,
                        Modifier.testTag("quest-state"),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The reward line is always drawn, even for a blank reward. The note, deadline and
            // proof lines below it are skipped when blank.
            QuestLine(QuestIcons.reward, model.reward, MaterialTheme.colorScheme.onSurface)
            if (model.note.isNotBlank()) {
                Text(model.note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // overdue only changes the deadline line's icon and colour, so an overdue quest with a
            // blank deadline shows no warning.
            if (model.deadline.isNotBlank()) {
                QuestLine(
                    if (model.overdue) QuestIcons.overdue else QuestIcons.deadline,
                    model.deadline,
                    if (model.overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (model.proof.isNotBlank()) {
                QuestLine(QuestIcons.proof, model.proof, MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Declining needs both a handler and an open state. With onDecline, AVAILABLE gets
            // both buttons and TAKEN gets only decline; without onDecline, a TAKEN quest gets no
            // action row.
            val declinable = onDecline != null &&
                (model.state == QuestState.AVAILABLE || model.state == QuestState.TAKEN || model.state == QuestState.REWORK)
            // The action row is drawn only when at least one of its buttons would appear.
            if (model.state == QuestState.AVAILABLE || declinable) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (model.state == QuestState.AVAILABLE) {
                        QuestDialogAction("Взять", onTake, Modifier.testTag("quest-take"))
                    }
                    if (declinable) {
                        // The button only opens the confirmation; the decline itself waits for the
                        // dialog. Its label content comes from QuestCardSingletons.
                        TextButton(
                            onClick = { confirmDecline = true },
                            modifier = Modifier.testTag("quest-decline"),
                            content = QuestCardSingletons.declineButtonLabel,
                        )
                    }
                }
            }
        }
    }
    // The dialog sits outside the card. It also requires onDecline to be non-null: if the caller
    // drops onDecline while the flag is set, the dialog disappears, but the flag stays true and
    // reopens the dialog when onDecline comes back for the same id.
    if (confirmDecline && onDecline != null) {
        // Confirm clears the flag before calling onDecline. "Оставить", the back button and a tap
        // outside all just clear the flag. The dialog has a title but no body text.
        QuestDialog(
            onDismiss = { confirmDecline = false },
            confirmButton = {
                QuestDialogAction(
                    "Отказаться",
                    onClick = {
                        confirmDecline = false
                        onDecline()
                    },
                    modifier = Modifier.testTag("quest-decline-confirm"),
                )
            },
            dismissButton = { QuestDialogQuietAction("Оставить", onClick = { confirmDecline = false }) },
            title = QuestCardSingletons.declineConfirmTitle,
        )
    }
}

/** Строка карточки: маленькая иконка и текст. */
@Composable
private fun QuestLine(icon: Int, text: String, color: Color) {
    // The icon is 16dp and decorative, tinted with the same colour as its text, so an overdue
    // deadline turns both red together.
    Row(
        horizontalArrangement = Arrangement.spacedBy(QuestTokens.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
        Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}
