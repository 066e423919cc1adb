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
