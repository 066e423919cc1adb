/*
 * Models the fixed set of contents an info slot can hold. Because the interface is sealed, a
 * `when` over it can cover every case without an `else` branch.
 */
package ru.dratador.app.ui.child

import ru.dratador.app.ui.design.AvatarLook

sealed interface InfoSlot {
    /**
     * Carries no data, so every use is the same single instance.
     */
    data object None : InfoSlot
    data class Columns(val left: InfoColumn, val right: InfoColumn) : InfoSlot
    data class Streak(val days: Int, val repairableDate: String = "") : InfoSlot
    data class BossBar(val faceId: String, val damage: Int, val hp: Int) : InfoSlot
    data class Showcase(val items: List<ShowcaseItem>, val emptyText: String) : InfoSlot
    data class Character(
        val look: AvatarLook,
        val name: String,
        val title: String,
        val career: String,
        val xpIntoLevel: Int,
        val xpForNext: Int,
    ) : InfoSlot
}
