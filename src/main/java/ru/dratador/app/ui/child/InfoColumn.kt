package ru.dratador.app.ui.child

// Колонка сводки: заголовок и строки.
data class InfoColumn(
    val title: String,
    val rows: List<InfoRow>,
)
