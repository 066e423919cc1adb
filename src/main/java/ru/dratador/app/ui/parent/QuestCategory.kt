package ru.dratador.app.ui.parent

/** What a quest develops; the name is the category the backend stores, the label is shown. */
enum class QuestCategory(val label: String) {
    /**
     * Only label is shown to the user. Renaming a constant changes its name, which the type
     * comment ties to stored values.
     */
    HOME("Помощь семье"),
    STUDY("Учёба"),
    RESPONSIBILITY("Ответственность"),
    SELF("Самостоятельность"),
}
