/*
 * Holds one rarity tier: id, display name, frame colour and odds.
 */
package ru.dratador.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Rarities.from rescales percent against the sum over the kept tiers.
 */
data class Rarity(val id: String, val displayName: String, val frame: Color, val percent: Int)
