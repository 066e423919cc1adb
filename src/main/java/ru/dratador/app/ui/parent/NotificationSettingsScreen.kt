/*
 * Renders a parent's notification settings as one scrolling Compose column: a back action, a
 * quiet-hours editor, the routing section, an injected delivery section, a library toggle and a
 * family-management link. The quiet-hour fields keep local text state, seeded from the minute
 * values in FamilySettings through formatMinute. Pressing save parses both fields with
 * parseMinute, then either shows a local validation message or passes a copied FamilySettings to
 * onSave. Routing and the library switch are fully hoisted: the screen only shows the values it is
 * given and reports changes through callbacks.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalTime
import ru.dratador.app.auth.FamilySettings
import ru.dratador.app.push.NotificationRouting
import ru.dratador.app.ui.delivery.NotificationRoutingSection
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestTokens

@Composable
fun NotificationSettingsScreen(
    settings: FamilySettings,
    deviceTimezone: String,
    onSave: (FamilySettings) -> Unit,
    onBack: () -> Unit,
    onManageFamily: () -> Unit = {},
    error: String? = null,
    modifier: Modifier = Modifier,
    deliverySection: @Composable () -> Unit = {},
    routing: NotificationRouting = NotificationRouting(),
    onRoutingChange: (NotificationRouting) -> Unit = {},
    libraryEnabled: Boolean = false,
    onLibraryEnabledChange: (Boolean) -> Unit = {},
) {
    // Keyed on settings, so when the caller supplies a new FamilySettings the field resets to its
    // formatted value and any unsaved edit is discarded; for example, 1350 becomes "22:30".
    var quietStart by remember(settings) { mutableStateOf(formatMinute(settings.quietStartMinute)) }
    var quietEnd by remember(settings) { mutableStateOf(formatMinute(settings.quietEndMinute)) }
    // Not keyed on settings, so a validation message survives a settings change until the user
    // edits either field.
    var quietError by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(QuestTokens.space4)
            .testTag("settings-scroll"),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = onBack,
                modifier = Modifier.defaultMinSize(minHeight = 48.dp),
            ) { Text("‹ Назад к ленте") }
        }

        Text(text = "Расписание уведомлений", style = MaterialTheme.typography.headlineSmall)

        GlassSurface(modifier = Modifier.fillMaxWidth()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Часовой пояс")
                Text(
                    text = settings.timezone,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The device zone appears only when it differs from the stored zone shown above
                // it.
                if (deviceTimezone != settings.timezone) {
                    Text("На устройстве: $deviceTimezone")
                }
                OutlinedTextField(
                    value = quietStart,
                    onValueChange = {
                        quietStart = it
                        quietError = null
                    },
                    modifier = Modifier.fillMaxWidth().testTag("quiet-start"),
                    label = { Text("Начало тихого времени") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = quietEnd,
                    onValueChange = {
                        quietEnd = it
                        quietError = null
                    },
                    modifier = Modifier.fillMaxWidth().testTag("quiet-end"),
                    label = { Text("Конец тихого времени") },
                    singleLine = true,
                )
                // The local validation message takes precedence over the error passed in by the
                // caller. Editing either field clears the local message, so the caller's error
                // shows again.
                val shownError = quietError ?: error
                if (shownError != null) {
                    Text(text = shownError, color = MaterialTheme.colorScheme.error)
                }
                Button(
                    onClick = {
                        val start = parseMinute(quietStart)
                        val end = parseMinute(quietEnd)
                        if (start == null || end == null || start == end) {
                            quietError = "Введите разное время в формате ЧЧ:ММ"
                        } else {
                            // Only the two quiet-minute fields change; every other field of
                            // settings is carried over by copy.
                            onSave(settings.copy(quietStartMinute = start, quietEndMinute = end))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
                ) { Text("Сохранить") }
            }
        }

        // Routing state lives with the caller; this section only reflects routing and reports
        // edits through onRoutingChange.
        NotificationRoutingSection(routing, onRoutingChange)

        deliverySection()

        // Whether children may take quests from the quest library themselves.
        GlassSurface(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Дети берут задания из библиотеки", Modifier.weight(1f))
                Switch(
                    checked = libraryEnabled,
                    onCheckedChange = onLibraryEnabledChange,
                    modifier = Modifier.testTag("library-enabled"),
                )
            }
        }

        TextButton(
            onClick = onManageFamily,
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).testTag("open_family_management"),
        ) { Text("Управлять семьёй") }
    }
}

/**
 * The value is minutes since midnight, split into hours and minutes with zero padding; for
 * example, 450 becomes "07:30".
 */
private fun formatMinute(value: Int): String =
    String.format("%02d:%02d", value / 60, value % 60)

/**
 * LocalTime.parse accepts ISO forms such as "07:30" and "07:30:15" and throws on "7:30".
 * runCatching turns a parse failure or a failed check into null, which the save handler treats as
 * invalid input.
 */
private fun parseMinute(value: String): Int? = runCatching {
    val parsed = LocalTime.parse(value)
    // Only the strict HH:MM form is accepted, not HH:MM:SS.
    check(value.length == 5) { "invalid" }
    // For accepted input the result lies in 0..1439; for example, "23:59" gives 23 * 60 + 59 =
    // 1439.
    parsed.hour * 60 + parsed.minute
}.getOrNull()
