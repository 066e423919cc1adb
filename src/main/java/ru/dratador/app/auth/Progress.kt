/*
 * Holds level, XP, coins, streak and stats; the defaults give a fresh profile at level 1 with 60
 * XP to the next level.
 */
package ru.dratador.app.auth

data class Progress(
    val level: Int = 1,
    val xp: Int = 0,
    val xpIntoLevel: Int = 0,
    val xpForNext: Int = 60,
    val career: String = "Новичок",
    val coins: Int = 0,
    val streak: Int = 0,
    val freezesLeft: Int = 2,
    val repairableDate: String = "",
    val stats: Map<String, Int> = emptyMap(),
)
