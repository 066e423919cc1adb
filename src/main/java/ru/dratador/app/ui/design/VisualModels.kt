package ru.dratador.app.ui.design

fun AvatarLook.wearing(item: AvatarItem): AvatarLook {
    // An item belonging to another character leaves the look unchanged instead of mixing
    // characters.
    if (item.characterId != characterId) return this
    return when (item.layer) {
        AvatarLayer.HEADWEAR -> copy(headwearId = item.id)
        AvatarLayer.ACCESSORY -> copy(accessoryId = item.id)
        AvatarLayer.BODY -> copy(skinId = item.id)
        AvatarLayer.SHOES -> copy(shoesId = item.id)
        AvatarLayer.CLOTHES -> copy(clothesId = item.id)
        AvatarLayer.HAIR -> copy(hairId = item.id)
        AvatarLayer.EMOTION -> copy(emotionId = item.id)
    }
}

fun AvatarLook.withoutHeadwear(): AvatarLook = copy(headwearId = null)

fun AvatarLook.withoutAccessory(): AvatarLook = copy(accessoryId = null)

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
