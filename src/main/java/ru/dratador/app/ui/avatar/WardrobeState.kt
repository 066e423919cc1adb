package ru.dratador.app.ui.avatar

import ru.dratador.app.ui.design.AvatarLayer
import ru.dratador.app.ui.design.AvatarLook

/**
 * Live wardrobe state. [equipped] is the persisted look; [preview] is the
 * in-progress "try on" look that the player can experiment with before
 * committing.
 */
data class WardrobeState(
    /** What is actually worn/saved. */
    val equipped: AvatarLook,
    /** In-memory try-on draft. */
    val preview: AvatarLook,
    val category: AvatarLayer,
    val unlocked: Set<String>,
    /** itemId -> display title. Items not in this map just don't show a name. */
    val labels: Map<String, String> = emptyMap(),
) {
    /** True once [preview] diverges from the persisted [equipped] look. */
    val hasUnappliedChanges: Boolean get() = preview != equipped
}
