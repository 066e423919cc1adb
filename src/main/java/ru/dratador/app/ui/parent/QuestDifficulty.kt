package ru.dratador.app.ui.parent

/** How hard a quest is; it sets the XP. The lower-case name is the difficulty the backend stores. */
enum class QuestDifficulty(val label: String, val xp: Int) {
    /**
     * XP rises 10, 20, 35, so one HARD quest is worth 3.5 EASY ones.
     */
    EASY("Лёгкое", 10),
    NORMAL("Обычное", 20),
    HARD("Сложное", 35),
}
