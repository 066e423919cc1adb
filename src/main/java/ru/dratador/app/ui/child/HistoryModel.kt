package ru.dratador.app.ui.child

// История — журнал записей, самое свежее сверху.
data class HistoryModel(
    val entries: List<HistoryEntry> = emptyList(),
)
