package ru.dratador.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Лицо босса недели: имя, цвет «тела», цвет обводки и описание персонажа.
 */
data class BossFace(
    val id: String,
    val displayName: String,
    val body: Color,
    val accent: Color,
    // Описание персонажа.
    val lore: String,
) {
    /** Имя drawable-ассета с картинкой босса. */
    val artName: String get() = "boss_$id"
}
