package ru.dratador.app.ui.child

import ru.dratador.app.ui.design.QuestIcons

// Цельная картинка «что ребёнок получил» — из разрозненных ответов API.
data class HistoryEntry(
    val id: String,
    val title: String,
    val detail: String = "",
    val at: String = "",
    val icon: Int = QuestIcons.done,
    val refused: Boolean = false,
)
