package ru.dratador.app.ui.child

// Записи истории за один день под общей подписью.
data class HistoryDay(
    val label: String,
    val entries: List<HistoryEntry>,
)
