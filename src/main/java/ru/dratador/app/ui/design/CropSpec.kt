package ru.dratador.app.ui.design

/**
 * Квадратная вырезка картинки: [scale] — во сколько раз картинка увеличена в рамке,
 * [centerX] и [centerY] — центр вырезки в долях исходника (0..1).
 */
data class CropSpec(val scale: Float, val centerX: Float, val centerY: Float)
