package ru.dratador.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Стиль фона, задаётся градиентом.
 */
data class BackgroundStyle(
    val id: String,
    val displayName: String,
    val gradient: List<Color>
)
