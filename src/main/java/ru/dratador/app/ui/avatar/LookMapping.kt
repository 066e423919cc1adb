package ru.dratador.app.ui.avatar

import ru.dratador.app.auth.RemoteLook
import ru.dratador.app.ui.design.AvatarLook

/**
 * Blank optional ids become null, except shoes, which always get a default; e.g. characterId "fox"
 * with blank shoes gives "fox_shoes_01".
 */
fun RemoteLook.toAvatarLook() = AvatarLook(
    characterId = characterId,
    skinId = skinId,
    clothesId = clothesId,
    hairId = hairId,
    // A blank shoesId falls back to the character's default shoes.
    shoesId = shoesId.ifBlank { "${characterId}_shoes_01" },
    headwearId = headwearId.ifBlank { null },
    accessoryId = accessoryId.ifBlank { null },
    emotionId = emotionId,
)

/**
 * Reverse of [toAvatarLook]: writes the equipment fields of [look] back into
 * this [RemoteLook]. Missing headwear and accessory are stored as empty strings;
 * all other fields are kept.
 */
fun RemoteLook.withAvatar(look: AvatarLook) = copy(
    characterId = look.characterId,
    skinId = look.skinId,
    clothesId = look.clothesId,
    hairId = look.hairId,
    shoesId = look.shoesId,
    headwearId = look.headwearId ?: "",
    accessoryId = look.accessoryId ?: "",
    emotionId = look.emotionId,
)
