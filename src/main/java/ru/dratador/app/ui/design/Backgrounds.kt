/*
 * Keeps a catalogue of nine named background styles, each a three-colour gradient. The list is
 * indexed once by ID into a private map, and styleOf resolves an ID through it, so callers always
 * get a style back.
 */
package ru.dratador.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Набор стилей фона; [styleOf] возвращает первый стиль, если ID не найден.
 */
object Backgrounds {
    /**
     * The first element doubles as the fallback in styleOf. Each id must stay unique, since
     * associateBy keeps only the last style for a repeated key.
     */
    val all: List<BackgroundStyle> = listOf(
        BackgroundStyle(
            id = "bg_01",
            displayName = "Космос",
            gradient = listOf(Color(0xFF141A3C), Color(0xFF2A1B5E), Color(0xFF0B1024))
        ),
        BackgroundStyle(
            id = "bg_02",
            displayName = "Замок",
            gradient = listOf(Color(0xFF3A2C4F), Color(0xFF1F1830), Color(0xFF120E1D))
        ),
        BackgroundStyle(
            id = "bg_03",
            displayName = "Неон",
            gradient = listOf(Color(0xFF2B0F4A), Color(0xFF7A1B6B), Color(0xFF10112E))
        ),
        BackgroundStyle(
            id = "bg_04",
            displayName = "Вулкан",
            gradient = listOf(Color(0xFF4A1410), Color(0xFF8A2B14), Color(0xFF1A0B0A))
        ),
        BackgroundStyle(
            id = "bg_05",
            displayName = "Остров",
            gradient = listOf(Color(0xFF0E5B6B), Color(0xFF16867F), Color(0xFF07333E))
        ),
        BackgroundStyle(
            id = "bg_06",
            displayName = "Лес",
            gradient = listOf(Color(0xFF13351F), Color(0xFF265C33), Color(0xFF091A11))
        ),
        BackgroundStyle(
            id = "bg_07",
            displayName = "Пустыня",
            gradient = listOf(Color(0xFF6B4A17), Color(0xFFA5762A), Color(0xFF33230C))
        ),
        BackgroundStyle(
            id = "bg_08",
            displayName = "Северное сияние",
            gradient = listOf(Color(0xFF0B2E4A), Color(0xFF1C7A6B), Color(0xFF08182B))
        ),
        BackgroundStyle(
            id = "bg_09",
            displayName = "Полночь",
            gradient = listOf(Color(0xFF241B33), Color(0xFF120C1C), Color(0xFF0A0710))
        )
    )

    /**
     * Must stay declared after all, because object properties initialise in order and all would
     * still be null here otherwise.
     */
    private val byId: Map<String, BackgroundStyle> = all.associateBy { it.id }
    /**
     * For example, "bg_05" gives "Остров", while an unknown "bg_10" falls back to "Космос".
     */
    fun styleOf(id: String): BackgroundStyle = byId[id] ?: all.first()
}
