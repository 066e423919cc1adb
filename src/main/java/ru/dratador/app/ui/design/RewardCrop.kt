package ru.dratador.app.ui.design

import kotlin.math.max

private const val HEAD_ROOM = 0.06f

/** Room the crop keeps below the item's bottom edge, as a share of the source. */
private const val BELOW_ITEM = 0.13f

/**
 * Square crop around the reward item. Its side is the item's larger extent times [padding],
 * at least reaching [BELOW_ITEM] past the item's bottom, and never smaller than
 * [insetPx] / [sourcePx] or larger than the whole source. The crop is centred on the item
 * horizontally, kept inside the image, and aligned to the top edge.
 *
 * Null [bounds] give the whole picture.
 */
fun cropFor(bounds: AvatarBounds?, insetPx: Float, sourcePx: Float, padding: Float = 2.2f): CropSpec {
    // Scale 1 centred at 0.5 shows the whole source uncropped.
    val b = bounds ?: return CropSpec(scale = 1f, centerX = 0.5f, centerY = 0.5f)
    // Example: a 0.2×0.3 item with bottom 0.6 gives 0.66, which is raised to 0.73 by 0.6 + 0.13,
    // giving half 0.365.
    val side = (max(b.width, b.height) * padding)
        .coerceAtLeast(b.bottom + BELOW_ITEM)
        .coerceIn((insetPx / sourcePx).coerceAtMost(1f), 1f)
    // With centerY equal to half, the crop's top edge sits at 0. centerX is clamped so the crop
    // stays inside the image.
    val half = side / 2f
    // scale is the inverse of side. A side of 0.73 gives a zoom of about 1.37.
    return CropSpec(
        scale = 1f / side,
        centerX = b.centerX.coerceIn(half, 1f - half),
        centerY = half,
    )
}

/**
 * The reward as a small mark over the cropped picture, for when the item takes up less than
 * [minShare] of the frame; null otherwise or without [bounds].
 */
fun markerIn(bounds: AvatarBounds?, crop: CropSpec, minShare: Float = 0.28f): MarkerSpec? {
    val b = bounds ?: return null
    // texturePerScreen is the crop side in source units. It is the inverse of the zoom stored in
    // scale.
    val texturePerScreen = 1f / crop.scale
    // Example: an item extent of 0.1 in a 0.5-wide crop covers 0.2 of the frame, which is below
    // 0.28, so a marker is drawn.
    val extent = max(b.width, b.height) / texturePerScreen
    // At or above minShare the item is already large enough in the frame, so no marker is drawn.
    if (extent >= minShare) return null
    // The marker is never smaller than 0.22 of the frame.
    val size = (extent * 2.4f).coerceAtLeast(0.22f)
    // Half the marker size is the clamp margin, which keeps the marker's centre at least that far
    // from every edge.
    val inset = size / 2f
    // This maps a source coordinate to the screen and clamps it so the whole marker stays visible.
    fun toScreen(uv: Float, centre: Float) = (0.5f + (uv - centre) * crop.scale).coerceIn(inset, 1f - inset)
    // Example: with scale 2 and a crop centred at 0.5, an item centre of 0.6 maps to 0.5 + 0.1 × 2
    // = 0.7.
    return MarkerSpec(toScreen(b.centerX, crop.centerX), toScreen(b.centerY, crop.centerY), size)
}
