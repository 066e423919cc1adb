/*
 * Sealed set of wardrobe intents, so a `when` over WardrobeAction can be checked for covering
 * every case.
 */
package ru.dratador.app.ui.avatar

import ru.dratador.app.ui.design.AvatarLayer

sealed interface WardrobeAction {
    data class SelectCategory(val layer: AvatarLayer) : WardrobeAction
    data class TryOn(val id: String) : WardrobeAction
    data class TakeOff(val layer: AvatarLayer) : WardrobeAction
    data object Discard : WardrobeAction
    data object Equip : WardrobeAction
    data object Close : WardrobeAction
}
