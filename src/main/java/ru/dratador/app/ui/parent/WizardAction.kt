package ru.dratador.app.ui.parent

/**
 * Sealed, so a when over WizardAction is exhaustive; Edit carries the whole updated draft.
 */
sealed interface WizardAction {
    data class Edit(val draft: TaskDraft) : WizardAction
    data object Next : WizardAction
    data object Back : WizardAction
    data object Cancel : WizardAction
    data object Publish : WizardAction
}

/**
 * The wizard's reducer: the draft and step after [action]. An edit clears the shown error; Next
 * checks the current step and stays on it with the error; Back goes one step back; Publish checks
 * every step and goes to the first one in error, or stays with the error cleared when all pass.
 * Cancel changes nothing: closing the wizard, like sending a draft that published clean, is the
 * caller's part.
 */
fun reduce(draft: TaskDraft, step: WizardStep, action: WizardAction): Pair<TaskDraft, WizardStep> {
    val steps = WizardStep.entries
    return when (action) {
        is WizardAction.Edit -> action.draft.copy(error = null, errorField = null) to step
        WizardAction.Next -> draft.checked(step).let { it to if (it.error != null) step else steps[minOf(step.ordinal + 1, steps.lastIndex)] }
        WizardAction.Back -> draft.copy(error = null, errorField = null) to steps[maxOf(step.ordinal - 1, 0)]
        WizardAction.Cancel -> draft to step
        WizardAction.Publish -> steps.map(draft::checked).firstOrNull { it.error != null }
            ?.let { it to (it.errorField?.step ?: WizardStep.NAMING) }
            ?: (draft.copy(error = null, errorField = null) to step)
    }
}

/** The draft with the error of [step], or with none when the step is filled right. */
private fun TaskDraft.checked(step: WizardStep): TaskDraft {
    val (error, field) = when (step) {
        WizardStep.NAMING -> when {
            title.isBlank() -> "Введите название" to WizardField.TITLE
            childId.isBlank() -> "Выберите, для кого задание" to null
            else -> null to null
        }
        WizardStep.SCHEDULE -> when {
            !recurring -> null to null
            recurrenceRule == "weekdays" && weekdays.isEmpty() -> "Выберите дни недели" to WizardField.SCHEDULE
            recurrenceRule == "interval" && (schedule.toIntOrNull() ?: 0) < 1 -> "Укажите интервал в днях" to WizardField.SCHEDULE
            else -> null to null
        }
        WizardStep.DEADLINE ->
            if (deadline.isNotBlank() && timeOf(deadline) == null) "Время в формате ЧЧ:ММ" to WizardField.DEADLINE else null to null
        WizardStep.REWARD ->
            if (reward.isNotBlank() && rewardKopecks(reward) == null) "Слишком большая сумма" to WizardField.REWARD else null to null
        WizardStep.PROOF, WizardStep.PREVIEW -> null to null
    }
    return copy(error = error, errorField = field)
}
