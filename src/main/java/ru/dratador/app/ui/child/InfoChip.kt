package ru.dratador.app.ui.child

// Плашка-сводка: подпись, иконка и действие по нажатию.
data class InfoChip(
    val label: String,
    val icon: Int,
    val action: ChildAction,
)
