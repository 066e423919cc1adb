/*
 * Links an item to its character by id; its unlock label and bounds are optional.
 */
package ru.dratador.app.ui.design

data class AvatarItem(
    val id: String,
    val characterId: String,
    val layer: AvatarLayer,
    val drawableName: String,
    val displayName: String,
    val unlockLabel: String? = null,
    val bounds: AvatarBounds? = null,
)
