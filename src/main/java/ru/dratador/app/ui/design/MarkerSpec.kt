package ru.dratador.app.ui.design

/** Спецификация маркера: позиция и диаметр. */
data class MarkerSpec(val x: Float, val y: Float, val diameter: Float)
