/*
 * Renders a family-management screen with two deletion flows, each gated by confirmation. Tapping
 * delete on a child row only stores that child in local state; the red warning and confirm button
 * then appear, and only the confirm button calls onDeleteChild. Family deletion stays disabled
 * until the typed text matches the family name, and then passes the typed text to onDeleteFamily.
 * The screen calls callbacks and shows the given error, but does not change the children list
 * itself.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestTokens

/**
 * Stateless toward its caller: children, familyName and error come in as parameters, and every
 * action goes out through onDeleteChild, onDeleteFamily or onBack.
 */
@Composable
fun FamilyManagementScreen(
    familyName: String,
    children: List<ManageableChild>,
    onDeleteChild: (String) -> Unit,
    onDeleteFamily: (String) -> Unit,
    onBack: () -> Unit,
    error: String? = null,
    modifier: Modifier = Modifier,
) {
    // Holds at most one child awaiting confirmation, and null means no prompt is shown; tapping
    // delete on another row replaces it. Since this uses remember rather than rememberSaveable,
    // the pending choice is lost on configuration change.
    val pendingChild = remember { mutableStateOf<ManageableChild?>(null) }
    // Holds the raw text typed into the confirmation field, starting empty so the family delete
    // button begins disabled.
    val pendingFamily = remember { mutableStateOf("") }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(QuestTokens.space4),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
    ) {
        Row(Modifier.fillMaxWidth()) {
            TextButton(
                onClick = onBack,
                modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                content = FamilyManagementScreenSingletons.backLabel,
            )
        }
        Text("Управление семьёй", style = MaterialTheme.typography.headlineSmall)
        // The error line is drawn only when the caller passes a non-null message.
        error?.let {
            Text(
                text = it,
                modifier = Modifier.testTag("family_manage_error"),
                color = MaterialTheme.colorScheme.error,
            )
        }

        GlassSurface(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space3)) {
                Text("Дети", style = MaterialTheme.typography.titleMedium)
                // The placeholder shows only for an empty list; the forEach below then draws no
                // rows.
                if (children.isEmpty()) {
                    Text(
                        text = "Здесь появятся дети, у которых есть задания.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                children.forEach { child ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank or whitespace-only name is shown as the fallback label.
                        Text(child.name.ifBlank { "Без имени" })
                        // This button only marks the child as pending and does not delete
                        // anything.
                        TextButton(
                            onClick = { pendingChild.value = child },
                            modifier = Modifier
                                .defaultMinSize(minHeight = 48.dp)
                                .testTag("delete_child_${child.id}"),
                            content = FamilyManagementScreenSingletons.deleteLabel,
                        )
                    }
                }
                // The prompt appears below all child rows, not next to the chosen row, and stays
                // until confirm or cancel clears pendingChild.
                pendingChild.value?.let { child ->
                    Text(
                        "Удалить ${child.name} и все его задания, награды и накопления? Отменить будет нельзя.",
                        color = MaterialTheme.colorScheme.error,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                    ) {
                        // Calls onDeleteChild with the id and then clears the pending state, so
                        // the prompt disappears whether or not the caller's deletion succeeds.
                        Button(
                            onClick = {
                                onDeleteChild(child.id)
                                pendingChild.value = null
                            },
                            modifier = Modifier
                                .defaultMinSize(minHeight = 48.dp)
                                .testTag("confirm_delete_child"),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                            ),
                            content = FamilyManagementScreenSingletons.confirmDeleteLabel,
                        )
                        // Cancelling only clears the pending child and calls no callback.
                        TextButton(
                            onClick = { pendingChild.value = null },
                            modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                            content = FamilyManagementScreenSingletons.cancelLabel,
                        )
                    }
                }
            }
        }

        GlassSurface(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space3)) {
                Text("Удаление аккаунта", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Удалятся все аккаунты семьи, задания, награды, накопления, фото и видео. Восстановить их будет нельзя ни нам, ни вам.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Shows familyName as given, untrimmed, while the match below trims both sides.
                Text("Введите название семьи «$familyName», чтобы подтвердить:")
                OutlinedTextField(
                    value = pendingFamily.value,
                    onValueChange = { pendingFamily.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("family_delete_confirmation"),
                    label = FamilyManagementScreenSingletons.familyNameTitle,
                    singleLine = true,
                )
                // Trims both strings and ignores case. For example, familyName "Ивановы" with
                // input " ивановы " gives "ивановы" against "Ивановы", which counts as a match. An
                // empty familyName is matched by an empty or whitespace-only input.
                val confirmed = pendingFamily.value.trim().equals(familyName.trim(), ignoreCase = true)
                // The button receives pendingFamily.value as typed, including any surrounding
                // spaces, not the trimmed form used for matching. The field is not cleared after
                // the click.
                Button(
                    onClick = { onDeleteFamily(pendingFamily.value) },
                    enabled = confirmed,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 48.dp)
                        .testTag("delete_family"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                    content = FamilyManagementScreenSingletons.deleteFamilyAndAccountLabel,
                )
            }
        }
    }
}
