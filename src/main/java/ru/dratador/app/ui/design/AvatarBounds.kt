/*
 * Holds a rectangle by its four edges; width, height and centre are recomputed from them on every
 * read.
 */
package ru.dratador.app.ui.design

data class AvatarBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
}
