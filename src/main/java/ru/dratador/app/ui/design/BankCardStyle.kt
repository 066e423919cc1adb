package ru.dratador.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Дизайн банковской карты: идентификатор, название и цвета градиента.
 */
data class BankCardStyle(val id: String, val displayName: String, val gradient: List<Color>)
