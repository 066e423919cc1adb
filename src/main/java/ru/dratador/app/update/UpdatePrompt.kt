/*
 * Shows an update dialog for a release unless the verdict is UP_TO_DATE. The verdict sets the
 * wording, whether a "later" action appears and whether dismiss requests reach onDismiss. The
 * downloading flag disables and relabels the update button and adds an install hint.
 */
package ru.dratador.app.update

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import ru.dratador.app.ui.design.QuestDialog
import ru.dratador.app.ui.design.QuestDialogAction
import ru.dratador.app.ui.design.QuestDialogQuietAction

/**
 * Non-blocking (or non-dismissible) update notice. Both non-trivial verdicts
 * offer an in-app download-and-install; a required update can't be dismissed.
 */
@Composable
fun UpdatePrompt(
    release: ReleaseInfo,
    verdict: UpdateVerdict,
    downloading: Boolean,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before QuestDialog means nothing is composed for a current install.
    if (verdict == UpdateVerdict.UP_TO_DATE) return
    // Any verdict other than UP_TO_DATE or REQUIRED is OPTIONAL, so this alone selects the
    // unskippable mode.
    val required = verdict == UpdateVerdict.REQUIRED
    // The first lambda ignores dismiss requests for a required update, so the dialog cannot be
    // closed that way.
    QuestDialog(
        { if (!required) onDismiss() },
        {
            // The button is disabled while downloading, so extra taps cannot call onUpdate again.
            QuestDialogAction(
                if (downloading) "Загружается…" else "Обновить",
                onUpdate,
                Modifier.testTag("update_now"),
                !downloading,
            )
        },
        Modifier.testTag("update_prompt"),
        if (required) {
            // A required update gets no secondary action, so there is no way to postpone.
            null
        } else {
            { QuestDialogQuietAction("Позже", onDismiss, Modifier.testTag("update_later")) }
        },
        { Text(if (required) "Нужно обновиться" else "Есть новая версия") },
        {
            Text(
                if (required) {
                    "Эта версия больше не работает с сервером. Обновитесь, чтобы продолжить."
                } else {
                    "Версия ${release.versionName} готова к установке."
                },
            )
            // Notes that are empty or only whitespace add no line.
            if (release.notes.isNotBlank()) {
                Text(release.notes, style = MaterialTheme.typography.bodyMedium)
            }
            if (downloading) {
                Text(
                    "Загрузка идёт в шторке уведомлений. Когда закончится, откройте файл — " +
                        "система спросит разрешение на установку.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        !required,
    )
}
