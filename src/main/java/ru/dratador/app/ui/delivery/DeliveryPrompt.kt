/*
 * Shows a dialog built from a DeliveryState. deliveryChecks turns the state into checks, and only
 * the blocked ones decide the content. The caller hears back in one of two ways: onOpen with the
 * chosen DeliverySetting, or onDismiss. The Done button and dismissing the dialog both call
 * onDismiss, so the caller cannot tell them apart.
 */
package ru.dratador.app.ui.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import ru.dratador.app.push.DeliverySetting
import ru.dratador.app.push.DeliveryState
import ru.dratador.app.push.DeliveryStatus
import ru.dratador.app.push.deliveryChecks
import ru.dratador.app.ui.design.QuestDialog
import ru.dratador.app.ui.design.QuestDialogAction
import ru.dratador.app.ui.design.QuestDialogQuietAction
import ru.dratador.app.ui.design.QuestEyebrow
import ru.dratador.app.ui.design.QuestTokens

/**
 * A skippable offer to open the blocked notification-delivery settings.
 *
 * It lists only the checks whose status is blocked and, where a check has a setting,
 * offers to open it. Nothing is shown when nothing is blocked.
 */
@Composable
fun DeliveryPrompt(
    state: DeliveryState,
    onOpen: (DeliverySetting) -> Unit,
    onDismiss: () -> Unit,
) {
    // Filtering keeps the order deliveryChecks returns, so the dialog lists the blocked checks in
    // that order. It runs again on every recomposition.
    val blocked = deliveryChecks(state).filter { it.status == DeliveryStatus.BLOCKED }
    // Returning before QuestDialog means nothing is composed at all. In this case onDismiss is
    // never called, so the caller has to handle the nothing-blocked state on its own.
    if (blocked.isEmpty()) return

    QuestDialog(
        onDismiss = onDismiss,
        confirmButton = {
            QuestDialogAction("Готово", onClick = onDismiss, modifier = Modifier.testTag("delivery-prompt-done"))
        },
        title = { QuestEyebrow("Телефон шумит") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .testTag("delivery-prompt"),
                verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
            ) {
                // The intro text appears once, above all the checks, however many are blocked.
                Text(
                    "Android по умолчанию придерживает фоновую работу. Вот что на этом телефоне " +
                        "мешает доставке — каждый пункт можно включить в настройках.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each blocked check gets its own tightly spaced column with its title, its
                // consequence and, when present, an open button.
                blocked.forEach { check ->
                    Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                        Text(check.title, style = MaterialTheme.typography.titleSmall)
                        Text(check.consequence, style = MaterialTheme.typography.bodySmall)
                        // A check without a setting shows only text. The click lambda is
                        // remembered per onOpen and setting, so the same instance is reused until
                        // either one changes. Each open button's test tag carries
                        // check.block.name.
                        check.setting?.let { setting ->
                            QuestDialogQuietAction(
                                "Открыть настройки",
                                onClick = remember(onOpen, setting) { { onOpen(setting) } },
                                modifier = Modifier.testTag("delivery-prompt-open:${check.block.name}"),
                            )
                        }
                    }
                }
            }
        },
    )
}
