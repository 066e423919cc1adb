package ru.dratador.app.ui.parent

/** Each field marks the wizard step it belongs to. */
enum class WizardField(val step: WizardStep) {
    /**
     * PROOF and PREVIEW have no field here, so no field maps to those steps.
     */
    TITLE(WizardStep.NAMING),
    SCHEDULE(WizardStep.SCHEDULE),
    DEADLINE(WizardStep.DEADLINE),
    REWARD(WizardStep.REWARD)
}
