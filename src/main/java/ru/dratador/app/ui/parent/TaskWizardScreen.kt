/*
 * Shows a multi-step wizard in which a parent builds a task for a child, and holds the wizard's
 * state. TaskWizard keeps the draft and the current step in remembered state and passes them to
 * TaskWizardScreen. TaskWizardScreen draws a header, a progress bar, the content of one step and
 * the back and forward buttons. Controls report changes as WizardAction values, and each Edit
 * carries a whole new copy of the draft. Every action except Cancel goes through reduce, which
 * returns the next draft and step. The Preview step and the text helpers below it turn the draft
 * into what the child will see.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.dratador.app.auth.FamilyChild
import ru.dratador.app.auth.TaskDraftRequest
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestCard
import ru.dratador.app.ui.design.QuestCardModel
import ru.dratador.app.ui.design.QuestState
import ru.dratador.app.ui.design.QuestTokens

/**
 * Draws the wizard without holding any state of its own, so the caller must feed back the draft
 * and step that come out of its actions. The step's position in WizardStep.entries drives the
 * counter, the progress bar and the button labels. For example, if there were six steps, the third
 * would read "Шаг 3 из 6" and fill the bar to 3/6 = 0.5.
 */
@Composable
fun TaskWizardScreen(
    state: TaskDraft,
    step: WizardStep,
    onAction: (WizardAction) -> Unit,
    modifier: Modifier = Modifier,
    children: List<FamilyChild> = emptyList(),
) {
    val steps = WizardStep.entries
    Column(modifier.fillMaxSize().padding(horizontal = QuestTokens.space4),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space3)) {
        Row(Modifier.fillMaxWidth().padding(top = QuestTokens.space3),
            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
            verticalAlignment = Alignment.CenterVertically) {
            Text(step.title, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            Text("Шаг ${steps.indexOf(step) + 1} из ${steps.size}",
                maxLines = 1, style = MaterialTheme.typography.labelMedium)
        }
        LinearProgressIndicator(
            progress = { (steps.indexOf(step) + 1f) / steps.size },
            modifier = Modifier.fillMaxWidth().testTag("wizard-progress")
        )
        // Ошибка без привязки к полю показывается над шагом; ошибка поля — рядом с полем.
        state.error?.takeIf { state.errorField == null }?.let {
            Text(it, Modifier.testTag("wizard-error"), color = MaterialTheme.colorScheme.error)
        }
        // The field error goes only to steps that take one. Proof and Preview get none, so a field
        // error on those steps is never shown.
        val fieldError = state.error?.takeIf { state.errorField?.step == step }
        // Only this middle column scrolls; weight(1f) keeps the header and buttons pinned while
        // long steps, such as a recurring schedule, scroll between them.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(QuestTokens.space3)) {
            when (step) {
                WizardStep.NAMING -> Naming(state, fieldError, onAction, children)
                WizardStep.SCHEDULE -> Schedule(state, fieldError, onAction)
                WizardStep.DEADLINE -> Deadline(state, fieldError, onAction)
                WizardStep.REWARD -> Reward(state, fieldError, onAction)
                WizardStep.PROOF -> Proof(state, onAction)
                WizardStep.PREVIEW -> Preview(state)
            }
            Spacer(Modifier.height(QuestTokens.space3))
        }
        Row(
            Modifier.fillMaxWidth().padding(bottom = QuestTokens.space4),
            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
            verticalAlignment = Alignment.Top
        ) {
            // On the first step the left button leaves the wizard through Cancel instead of
            // stepping back.
            TextButton(
                onClick = { onAction(if (step == steps.first()) WizardAction.Cancel else WizardAction.Back) },
                modifier = Modifier.defaultMinSize(minHeight = 48.dp)
            ) { Text(if (step == steps.first()) "Отмена" else "Назад") }
            // On the last step the main button sends Publish instead of Next, and TaskWizard then
            // checks the result of reduce before publishing.
            Button(
                onClick = { onAction(if (step == steps.last()) WizardAction.Publish else WizardAction.Next) },
                modifier = Modifier.weight(1f).defaultMinSize(minHeight = 48.dp)
            ) { Text(if (step == steps.last()) "Опубликовать" else "Далее") }
        }
    }
}

/**
 * The wizard with its state: a blank draft (for the only child, when there is one) that [reduce]
 * moves. Cancel calls [onClose]; a Publish that passes every check hands the request for the
 * chosen child to [onPublish].
 */
@Composable
fun TaskWizard(
    children: List<FamilyChild>,
    onPublish: (TaskDraftRequest) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The draft is created only once. With exactly one child, that child's id is filled in; with
    // none or several, childId starts as an empty string. A later change to children does not
    // reset the draft, because remember has no key.
    var draft by remember { mutableStateOf(TaskDraft(childId = children.singleOrNull()?.id.orEmpty())) }
    var step by remember { mutableStateOf(WizardStep.NAMING) }
    // Cancel skips reduce and closes the wizard at once. Every other action replaces both draft
    // and step with what reduce returns.
    TaskWizardScreen(draft, step, { action ->
        if (action == WizardAction.Cancel) onClose() else {
            val (next, nextStep) = reduce(draft, step, action)
            draft = next
            step = nextStep
            // The request is built from the draft after reduce, and only when reduce left no
            // error. A failed Publish keeps the wizard open with the error shown.
            if (action == WizardAction.Publish && next.error == null) onPublish(next.toRequest())
        }
    }, modifier, children)
}

/**
 * Every handler copies the draft as it was when this step was last drawn and changes one field.
 * The reducer then receives a complete draft, not just the difference.
 */
@Composable private fun Naming(
    draft: TaskDraft,
    error: String?,
    onAction: (WizardAction) -> Unit,
    children: List<FamilyChild>,
) {
    Field(draft.title, "Название", error = error) { onAction(WizardAction.Edit(draft.copy(title = it))) }
    Field(draft.description, "Описание") { onAction(WizardAction.Edit(draft.copy(description = it))) }
    Text("Что это развивает", style = MaterialTheme.typography.titleSmall)
    QuestCategory.entries.forEach { item ->
        Choice(item.label, draft.category == item) {
            onAction(WizardAction.Edit(draft.copy(category = item)))
        }
    }
    // The draft's current childId is passed as the selection, so a chosen child stays marked when
    // the user comes back to this step.
    ChildPicker(children, draft.childId) { onAction(WizardAction.Edit(draft.copy(childId = it))) }
}

/** Whom it is for: with one child the caller already names them; several children need a choice. */
@Composable
internal fun ChildPicker(children: List<FamilyChild>, chosen: String, onChoose: (String) -> Unit) {
    // With zero or one child nothing is drawn, and childId keeps whatever the draft already holds.
    if (children.size > 1) {
        Text("Для кого", style = MaterialTheme.typography.titleSmall)
        children.forEach { child ->
            Choice(child.name.ifBlank { "Без имени" }, chosen == child.id) { onChoose(child.id) }
        }
    }
}

/**
 * The field error is shown at the top of the step because the step has no single text field to
 * attach it to.
 */
@Composable private fun Schedule(draft: TaskDraft, error: String?, onAction: (WizardAction) -> Unit) {
    error?.let { FieldError(it) }
    // Switching to a one-off task changes only the recurring flag. The rule, weekdays, interval
    // and end date stay in the draft and reappear when recurring is turned on again.
    Choice("Разовое", !draft.recurring) {
        onAction(WizardAction.Edit(draft.copy(recurring = false)))
    }
    Choice("Повторяющееся", draft.recurring) {
        onAction(WizardAction.Edit(draft.copy(recurring = true)))
    }
    if (draft.recurring) {
        Nested {
            Text("Как повторять", style = MaterialTheme.typography.titleSmall)
            Choice("Каждый день", draft.recurrenceRule == "daily") {
                onAction(WizardAction.Edit(draft.copy(recurrenceRule = "daily")))
            }
            Choice("По дням недели", draft.recurrenceRule == "weekdays") {
                onAction(WizardAction.Edit(draft.copy(recurrenceRule = "weekdays")))
            }
            Choice("Через интервал", draft.recurrenceRule == "interval") {
                onAction(WizardAction.Edit(draft.copy(recurrenceRule = "interval")))
            }
            // The weekday grid and the interval field each show only under their own rule; the
            // draft keeps values entered under the other rule.
            if (draft.recurrenceRule == "weekdays") {
                Weekdays(draft.weekdays) { day, checked ->
                    onAction(WizardAction.Edit(
                        draft.copy(weekdays = if (checked) draft.weekdays + day
                        else draft.weekdays - day)
                    ))
                }
            }
            if (draft.recurrenceRule == "interval") {
                Field(draft.schedule, "Интервал, дней", KeyboardType.Number) {
                    // Non-digits are dropped as they are typed. Typing "1a0" stores "10", and
                    // clearing the field leaves an empty string for the reducer to judge.
                    onAction(WizardAction.Edit(draft.copy(schedule = it.filter(Char::isDigit))))
                }
            }
        }
        // The end date lies outside the indented block but is still shown only for recurring
        // tasks.
        DateChoice("Дата окончания", draft.recurrenceEndDate) {
            onAction(WizardAction.Edit(draft.copy(recurrenceEndDate = it)))
        }
        // The clear button appears only once an end date is set, and it sets the date back to
        // null.
        draft.recurrenceEndDate?.let {
            TextButton(
                onClick = { onAction(WizardAction.Edit(draft.copy(recurrenceEndDate = null))) },
                content = TaskWizardScreenSingletons.clearEndDateLabel
            )
        }
    }
}

@Composable private fun Deadline(draft: TaskDraft, error: String?, onAction: (WizardAction) -> Unit) {
    DateChoice("Дата дедлайна", draft.deadlineDate) {
        onAction(WizardAction.Edit(draft.copy(deadlineDate = it)))
    }
    // The time is kept as free text in the form ЧЧ:ММ; any check of its format is left to the
    // reducer, whose error then appears under this field.
    Field(draft.deadline, "Время, ЧЧ:ММ", error = error) {
        onAction(WizardAction.Edit(draft.copy(deadline = it)))
    }
    Toggle("Напоминания", draft.reminders) { onAction(WizardAction.Edit(draft.copy(reminders = it))) }
}

/**
 * A labelled button that opens a date picker dialog. The dialog's visibility is kept locally, so
 * the draft changes only when a date is confirmed.
 */
@Composable
private fun DateChoice(label: String, selected: Long?, onSelect: (Long) -> Unit) {
    var show by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { show = true }, modifier = Modifier.fillMaxWidth()) {
        // The button shows the picked day after the label, or the label alone when no date is
        // picked.
        Text(selected?.let { "$label: ${dayLabel(it)}" } ?: label)
    }
    if (show) {
        // The picker state is created when the dialog opens and starts from the current value, so
        // it reopens on the date already chosen.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = selected)
        DatePickerDialog(
            onDismissRequest = { show = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let(onSelect)
                    show = false
                }, content = TaskWizardScreenSingletons.confirmDateLabel)
            },
            dismissButton = {
                TextButton(onClick = { show = false }, content = TaskWizardScreenSingletons.cancelDateLabel)
            }
        ) { DatePicker(state = pickerState) }
    }
}

@Composable private fun Reward(draft: TaskDraft, error: String?, onAction: (WizardAction) -> Unit) {
    // Only digits are kept, so the reward is stored as a string of whole roubles and may be empty.
    Field(draft.reward, "Награда, ₽", KeyboardType.Number, error) {
        onAction(WizardAction.Edit(draft.copy(reward = it.filter(Char::isDigit))))
    }
    Text("Сложность", style = MaterialTheme.typography.titleSmall)
    QuestDifficulty.entries.forEach { item ->
        Choice("${item.label} · ${item.xp} XP", draft.difficulty == item) {
            onAction(WizardAction.Edit(draft.copy(difficulty = item)))
        }
    }
    Text("XP задаётся сложностью, сумму вы вводите сами", color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
}

/**
 * The three proof options are independent; any mix, including none, may be chosen.
 */
@Composable private fun Proof(draft: TaskDraft, onAction: (WizardAction) -> Unit) {
    Toggle("Комментарий", draft.needsComment) {
        onAction(WizardAction.Edit(draft.copy(needsComment = it)))
    }
    Toggle("Фото", draft.needsPhoto) { onAction(WizardAction.Edit(draft.copy(needsPhoto = it))) }
    Toggle("Видео", draft.needsVideo) { onAction(WizardAction.Edit(draft.copy(needsVideo = it))) }
}

@Composable private fun Preview(draft: TaskDraft) {
    Text("Так задание увидит ребёнок", style = MaterialTheme.typography.titleSmall)
    // The card gets a fixed id of "preview" and an empty click handler, so it is for display only.
    QuestCard(
        QuestCardModel("preview", draft.title, rewardLine(draft), QuestState.AVAILABLE)
    ) {}
    GlassSurface(Modifier.fillMaxWidth().testTag("preview-details")) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
            Text(draft.description, style = MaterialTheme.typography.bodyMedium)
            Text(
                if (draft.recurring) "Повтор: ${recurrenceLine(draft)}" else "Разовое задание",
                style = MaterialTheme.typography.bodySmall
            )
            Text(deadlineLine(draft), style = MaterialTheme.typography.bodySmall)
            Text("Нужно: ${proofLine(draft)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The pattern gives the day number and the short month name in Russian, with no year.
 */
private val dayStamp = DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))

/**
 * The picker's millis mark the day's UTC midnight, so the day is read in UTC, as the request reads
 * it. For example, a date in early March reads "3 мар".
 */
private fun dayLabel(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).format(dayStamp)

/**
 * Any rule other than "daily" or "weekdays", including an empty one, falls through to the interval
 * wording. For example, schedule "3" gives "каждые 3 дн.", and an empty schedule gives "каждые
 * дн.".
 */
private fun recurrenceLine(draft: TaskDraft): String = when (draft.recurrenceRule) {
    "daily" -> "каждый день"
    "weekdays" -> "выбранные дни"
    else -> "каждые ${draft.schedule} дн."
}

/**
 * Either part may be missing. A date with time "18:00" gives "Срок: 3 мар, 18:00", a date alone
 * gives "Срок: 3 мар", and with neither part the result is "Без срока". A blank time counts as
 * missing.
 */
private fun deadlineLine(draft: TaskDraft): String {
    val date = draft.deadlineDate?.let(::dayLabel)
    val time = draft.deadline.takeIf(String::isNotBlank)
    val parts = listOfNotNull(date, time)
    return if (parts.isEmpty()) "Без срока" else "Срок: ${parts.joinToString(", ")}"
}

/**
 * With reward "50" and 20 XP the line reads "+50 ₽ · 20 XP". With a blank reward only "20 XP" is
 * shown, because the XP part is always present.
 */
private fun rewardLine(draft: TaskDraft): String {
    val coins = draft.reward.takeIf(String::isNotBlank)?.let { "+$it ₽" }
    val xp = "${draft.difficulty.xp} XP"
    return listOfNotNull(coins, xp).joinToString(" · ")
}

/**
 * Needing a comment and a photo gives "комментарий, фото". When no proof is needed, a single
 * phrase saying so replaces the empty list.
 */
private fun proofLine(draft: TaskDraft): String =
    listOfNotNull(
        "комментарий".takeIf { draft.needsComment },
        "фото".takeIf { draft.needsPhoto },
        "видео".takeIf { draft.needsVideo },
    ).ifEmpty { listOf("ничего подтверждать не нужно") }.joinToString(", ")

/**
 * Uses the same test tag as the other two error spots, so a test that looks for "wizard-error"
 * finds an error wherever it is placed.
 */
@Composable private fun FieldError(text: String) {
    Text(text, Modifier.testTag("wizard-error"), color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall)
}

/**
 * One line of text. When error is null, supportingText is null as well, so no space is kept under
 * the field; otherwise the field is drawn in its error state with the message beneath it.
 */
@Composable
private fun Field(
    value: String,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    error: String? = null,
    onChange: (String) -> Unit
) = OutlinedTextField(
    value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
    label = { Text(label) },
    supportingText = error?.let { text ->
        { Text(text, Modifier.testTag("wizard-error")) }
    },
    isError = error != null,
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType), singleLine = true
)

/**
 * Indents its content behind a thin vertical bar to show that the options belong to the choice
 * above.
 */
@Composable
private fun Nested(content: @Composable () -> Unit) = Row(
    Modifier.fillMaxWidth().height(IntrinsicSize.Min).testTag("wizard-nested"),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
) {
    Box(
        Modifier.padding(end = QuestTokens.space3).width(2.dp).fillMaxHeight()
            .background(MaterialTheme.colorScheme.outlineVariant)
    )
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
        content()
    }
}

@Composable
private fun Weekdays(selected: Set<Int>, onToggle: (Int, Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().testTag("wizard-weekdays"),
    horizontalArrangement = Arrangement.spacedBy(QuestTokens.space1),
    verticalAlignment = Alignment.Top
) {
    // Days are numbered from 1 for Monday to 7 for Sunday, following the list's order. Those
    // numbers are what go into the draft's weekdays set.
    listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEachIndexed { index, label ->
        val day = index + 1
        val checked = day in selected
        Box(
            Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(QuestTokens.space2))
                .background(
                    if (checked) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surface
                )
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(QuestTokens.space2))
                .toggleable(checked, role = Role.Checkbox) { onToggle(day, it) }
                .testTag("weekday:$day"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                label,
                color = if (checked) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole surface is the click target, at least 48 dp tall.
    GlassSurface(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
            .selectable(selected, role = Role.RadioButton, onClick = onSelect)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // onClick is null, so the radio button only shows the state and the row's selectable
            // handles the tap.
            RadioButton(selected = selected, onClick = null)
        }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Works like Choice, but as an on/off switch that passes the new value to onChange.
    GlassSurface(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
            .toggleable(checked, role = Role.Switch, onValueChange = onChange)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // onCheckedChange is null so that the surface's toggleable handles the tap and each
            // tap changes the value only once.
            Switch(checked = checked, onCheckedChange = null)
        }
    }
}
