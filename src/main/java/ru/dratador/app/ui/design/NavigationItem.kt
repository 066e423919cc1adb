package ru.dratador.app.ui.design

/** Элемент навигации: id, подпись и ресурс иконки. */
data class NavigationItem(val id: String, val label: String, val icon: Int)
