/*
 * Holds the child's wardrobe state: the look they wear, a separate look being previewed, owned
 * item ids, the open wardrobe layer and an optional pending reward.
 */
package ru.dratador.app.ui.prototype

import ru.dratador.app.ui.design.AvatarLayer
import ru.dratador.app.ui.design.AvatarLook

/** Child-wardrobe prototype state. */
data class ChildPrototypeState(
    val equipped: AvatarLook,
    val preview: AvatarLook,
    val unlocked: Set<String>,
    val wardrobeCategory: AvatarLayer = AvatarLayer.CLOTHES,
    val pendingReward: String? = null,
) {
    companion object {
        /**
         * Both looks start from the character's starter look, and owned items start as that
         * character's free catalogue items.
         */
        fun forCharacter(characterId: String) = ChildPrototypeState(
            equipped = AvatarLook.starterOf(characterId),
            preview = AvatarLook.starterOf(characterId),
            unlocked = freeItemsOf(characterId)
        )
    }
}
