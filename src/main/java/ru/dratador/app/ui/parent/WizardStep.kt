package ru.dratador.app.ui.parent

/** The parent's creation wizard — one ordered flow of steps. */
enum class WizardStep(val title: String) {
    /**
     * Declaration order is the flow order; reordering entries changes the step sequence.
     */
    NAMING("Название и описание"),
    SCHEDULE("Расписание"),
    DEADLINE("Дедлайн и напоминания"),
    REWARD("Награда"),
    PROOF("Подтверждение"),
    PREVIEW("Глазами ребёнка")
}
