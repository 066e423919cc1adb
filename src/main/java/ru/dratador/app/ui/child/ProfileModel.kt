/*
 * Holds the values a profile screen shows, as an immutable data class, so changes go through
 * copy().
 */
package ru.dratador.app.ui.child

import ru.dratador.app.ui.design.AvatarLook

/**
 * No ranges are checked here, for example xpIntoLevel against xpForNext.
 */
data class ProfileModel(
    val name: String,
    val title: String = "",
    val level: Int,
    val xpIntoLevel: Int,
    val xpForNext: Int,
    val career: String,
    val coins: Int,
    val streak: Int,
    val freezesLeft: Int,
    val repairableDate: String,
    val stats: Map<String, Int>,
    val avatar: AvatarLook,
)
