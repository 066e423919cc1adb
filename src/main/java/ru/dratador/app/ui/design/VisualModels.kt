package ru.dratador.app.ui.design

fun AvatarLook.wearing(item: AvatarItem): AvatarLook {
    // An item belonging to another character leaves the look unchanged instead of mixing
    // characters.
    if (item.characterId != characterId) return this
    return when (item.layer) {
        AvatarLayer.HEADWEAR -> copy(headwear = item.id)
        AvatarLayer.ACCESSORY -> copy(accessory = item.id)
        AvatarLayer.BODY -> copy(body = item.id)
        AvatarLayer.SHOES -> copy(shoes = item.id)
        AvatarLayer.CLOTHES -> copy(clothes = item.id)
        AvatarLayer.HAIR -> copy(hair = item.id)
        AvatarLayer.EMOTION -> copy(emotion = item.id)
    }
}

fun AvatarLook.withoutHeadwear(): AvatarLook = copy(headwear = null)

fun AvatarLook.withoutAccessory(): AvatarLook = copy(accessory = null)

/**
 * Only headwear and accessory can be cleared; every other layer keeps its current item.
 */
fun AvatarLook.without(layer: AvatarLayer): AvatarLook = when (layer) {
    AvatarLayer.HEADWEAR -> withoutHeadwear()
    AvatarLayer.ACCESSORY -> withoutAccessory()
    else -> this
}

/**
 * Resolve the artwork resource actually drawn in a layer. Items with toned artwork get the
 * palette part of the skin id appended; all others use their base artwork.
 */
fun AvatarItem.artworkFor(skinId: String): String {
    if (id !in AvatarTonedArtwork.ids) return drawableName
    // The palette is everything after the first underscore; a skin id without one is used whole,
    // e.g. "skin_dark" gives "dark" and "tan" gives "tan".
    val palette = skinId.substringAfter('_')
    return "${drawableName}_$palette"
}
