package ru.dratador.app.ui.avatar

import ru.dratador.app.R
import ru.dratador.app.ui.design.AvatarItem
import ru.dratador.app.ui.design.ProofCatalog
import ru.dratador.app.ui.design.artworkFor

/**
 * Maps an avatar layer drawable name to its resource id, or null when the name is unknown.
 */
private fun byName(name: String): Int? = when (name) {
    "avatar_boy_accessory_backpack" -> R.drawable.avatar_boy_accessory_backpack
    "avatar_boy_accessory_binoculars" -> R.drawable.avatar_boy_accessory_binoculars
    "avatar_boy_accessory_camera" -> R.drawable.avatar_boy_accessory_camera
    "avatar_boy_accessory_chainlock" -> R.drawable.avatar_boy_accessory_chainlock
    "avatar_boy_accessory_chainmoon" -> R.drawable.avatar_boy_accessory_chainmoon
    "avatar_boy_accessory_crossbody" -> R.drawable.avatar_boy_accessory_crossbody
    "avatar_boy_accessory_cutlass" -> R.drawable.avatar_boy_accessory_cutlass
    "avatar_boy_accessory_katana" -> R.drawable.avatar_boy_accessory_katana
    "avatar_boy_accessory_oxygenpack" -> R.drawable.avatar_boy_accessory_oxygenpack
    "avatar_boy_accessory_pouch" -> R.drawable.avatar_boy_accessory_pouch
    "avatar_boy_accessory_star" -> R.drawable.avatar_boy_accessory_star
    "avatar_boy_accessory_watch" -> R.drawable.avatar_boy_accessory_watch
    "avatar_boy_accessory_waistbag" -> R.drawable.avatar_boy_accessory_waistbag
    "avatar_boy_accessory_chaincross" -> R.drawable.avatar_boy_accessory_chaincross
    "avatar_boy_accessory_gloves" -> R.drawable.avatar_boy_accessory_gloves
    "avatar_boy_hair_01" -> R.drawable.avatar_boy_hair_01
    "avatar_boy_hair_02" -> R.drawable.avatar_boy_hair_02
    "avatar_boy_hair_03" -> R.drawable.avatar_boy_hair_03
    "avatar_boy_hair_04" -> R.drawable.avatar_boy_hair_04
    "avatar_boy_hair_05" -> R.drawable.avatar_boy_hair_05
    "avatar_boy_hair_06" -> R.drawable.avatar_boy_hair_06
    "avatar_boy_hair_07" -> R.drawable.avatar_boy_hair_07
    "avatar_boy_hair_08" -> R.drawable.avatar_boy_hair_08
    "avatar_boy_hair_09" -> R.drawable.avatar_boy_hair_09
    "avatar_boy_headwear_beanie" -> R.drawable.avatar_boy_headwear_beanie
    "avatar_boy_headwear_cap" -> R.drawable.avatar_boy_headwear_cap
    "avatar_boy_headwear_chaincap" -> R.drawable.avatar_boy_headwear_chaincap
    "avatar_boy_headwear_helmet" -> R.drawable.avatar_boy_headwear_helmet
    "avatar_boy_headwear_ninjaband" -> R.drawable.avatar_boy_headwear_ninjaband
    "avatar_boy_headwear_safari" -> R.drawable.avatar_boy_headwear_safari
    "avatar_boy_headwear_tricorn" -> R.drawable.avatar_boy_headwear_tricorn
    "avatar_girl_accessory_backpack" -> R.drawable.avatar_girl_accessory_backpack
    "avatar_girl_accessory_binoculars" -> R.drawable.avatar_girl_accessory_binoculars
    "avatar_girl_accessory_camera" -> R.drawable.avatar_girl_accessory_camera
    "avatar_girl_accessory_chainlock" -> R.drawable.avatar_girl_accessory_chainlock
    "avatar_girl_accessory_chainmoon" -> R.drawable.avatar_girl_accessory_chainmoon
    "avatar_girl_accessory_crossbody" -> R.drawable.avatar_girl_accessory_crossbody
    "avatar_girl_accessory_cutlass" -> R.drawable.avatar_girl_accessory_cutlass
    "avatar_girl_accessory_katana" -> R.drawable.avatar_girl_accessory_katana
    "avatar_girl_accessory_oxygenpack" -> R.drawable.avatar_girl_accessory_oxygenpack
    "avatar_girl_accessory_pouch" -> R.drawable.avatar_girl_accessory_pouch
    "avatar_girl_accessory_star" -> R.drawable.avatar_girl_accessory_star
    "avatar_girl_accessory_watch" -> R.drawable.avatar_girl_accessory_watch
    "avatar_girl_accessory_waistbag" -> R.drawable.avatar_girl_accessory_waistbag
    "avatar_girl_accessory_chaincross" -> R.drawable.avatar_girl_accessory_chaincross
    "avatar_girl_accessory_gloves" -> R.drawable.avatar_girl_accessory_gloves
    "avatar_girl_hair_01" -> R.drawable.avatar_girl_hair_01
    "avatar_girl_hair_02" -> R.drawable.avatar_girl_hair_02
    "avatar_girl_hair_03" -> R.drawable.avatar_girl_hair_03
    "avatar_girl_hair_04" -> R.drawable.avatar_girl_hair_04
    "avatar_girl_hair_05" -> R.drawable.avatar_girl_hair_05
    "avatar_girl_hair_06" -> R.drawable.avatar_girl_hair_06
    "avatar_girl_hair_07" -> R.drawable.avatar_girl_hair_07
    "avatar_girl_hair_08" -> R.drawable.avatar_girl_hair_08
    "avatar_girl_hair_09" -> R.drawable.avatar_girl_hair_09
    "avatar_girl_headwear_beanie" -> R.drawable.avatar_girl_headwear_beanie
    "avatar_girl_headwear_cap" -> R.drawable.avatar_girl_headwear_cap
    "avatar_girl_headwear_chaincap" -> R.drawable.avatar_girl_headwear_chaincap
    "avatar_girl_headwear_helmet" -> R.drawable.avatar_girl_headwear_helmet
    "avatar_girl_headwear_ninjaband" -> R.drawable.avatar_girl_headwear_ninjaband
    "avatar_girl_headwear_safari" -> R.drawable.avatar_girl_headwear_safari
    "avatar_girl_headwear_tricorn" -> R.drawable.avatar_girl_headwear_tricorn

    "avatar_boy_emotion_sleepy_skin_01" -> R.drawable.avatar_boy_emotion_sleepy_skin_01
    "avatar_boy_emotion_sleepy_skin_02" -> R.drawable.avatar_boy_emotion_sleepy_skin_02
    "avatar_boy_emotion_sleepy_skin_03" -> R.drawable.avatar_boy_emotion_sleepy_skin_03
    "avatar_boy_emotion_sleepy_skin_04" -> R.drawable.avatar_boy_emotion_sleepy_skin_04
    "avatar_girl_emotion_sleepy_skin_01" -> R.drawable.avatar_girl_emotion_sleepy_skin_01
    "avatar_girl_emotion_sleepy_skin_02" -> R.drawable.avatar_girl_emotion_sleepy_skin_02
    "avatar_girl_emotion_sleepy_skin_03" -> R.drawable.avatar_girl_emotion_sleepy_skin_03
    "avatar_girl_emotion_sleepy_skin_04" -> R.drawable.avatar_girl_emotion_sleepy_skin_04

    "avatar_boy_emotion_calm" -> R.drawable.avatar_boy_emotion_calm
    "avatar_girl_emotion_calm" -> R.drawable.avatar_girl_emotion_calm
    "avatar_boy_emotion_happy_skin_01" -> R.drawable.avatar_boy_emotion_happy_skin_01
    "avatar_boy_emotion_happy_skin_02" -> R.drawable.avatar_boy_emotion_happy_skin_02
    "avatar_boy_emotion_happy_skin_03" -> R.drawable.avatar_boy_emotion_happy_skin_03
    "avatar_boy_emotion_happy_skin_04" -> R.drawable.avatar_boy_emotion_happy_skin_04
    "avatar_boy_emotion_focused_skin_01" -> R.drawable.avatar_boy_emotion_focused_skin_01
    "avatar_boy_emotion_focused_skin_02" -> R.drawable.avatar_boy_emotion_focused_skin_02
    "avatar_boy_emotion_focused_skin_03" -> R.drawable.avatar_boy_emotion_focused_skin_03
    "avatar_boy_emotion_focused_skin_04" -> R.drawable.avatar_boy_emotion_focused_skin_04
    "avatar_boy_emotion_proud_skin_01" -> R.drawable.avatar_boy_emotion_proud_skin_01
    "avatar_boy_emotion_proud_skin_02" -> R.drawable.avatar_boy_emotion_proud_skin_02
    "avatar_boy_emotion_proud_skin_03" -> R.drawable.avatar_boy_emotion_proud_skin_03
    "avatar_boy_emotion_proud_skin_04" -> R.drawable.avatar_boy_emotion_proud_skin_04
    "avatar_boy_emotion_laugh_skin_01" -> R.drawable.avatar_boy_emotion_laugh_skin_01
    "avatar_boy_emotion_laugh_skin_02" -> R.drawable.avatar_boy_emotion_laugh_skin_02
    "avatar_boy_emotion_laugh_skin_03" -> R.drawable.avatar_boy_emotion_laugh_skin_03
    "avatar_boy_emotion_laugh_skin_04" -> R.drawable.avatar_boy_emotion_laugh_skin_04
    "avatar_boy_emotion_wink_skin_01" -> R.drawable.avatar_boy_emotion_wink_skin_01
    "avatar_boy_emotion_wink_skin_02" -> R.drawable.avatar_boy_emotion_wink_skin_02
    "avatar_boy_emotion_wink_skin_03" -> R.drawable.avatar_boy_emotion_wink_skin_03
    "avatar_boy_emotion_wink_skin_04" -> R.drawable.avatar_boy_emotion_wink_skin_04
    "avatar_boy_emotion_new_skin_01" -> R.drawable.avatar_boy_emotion_new_skin_01
    "avatar_boy_emotion_new_skin_02" -> R.drawable.avatar_boy_emotion_new_skin_02
    "avatar_boy_emotion_new_skin_03" -> R.drawable.avatar_boy_emotion_new_skin_03
    "avatar_boy_emotion_new_skin_04" -> R.drawable.avatar_boy_emotion_new_skin_04
    "avatar_girl_emotion_happy_skin_01" -> R.drawable.avatar_girl_emotion_happy_skin_01
    "avatar_girl_emotion_happy_skin_02" -> R.drawable.avatar_girl_emotion_happy_skin_02
    "avatar_girl_emotion_happy_skin_03" -> R.drawable.avatar_girl_emotion_happy_skin_03
    "avatar_girl_emotion_happy_skin_04" -> R.drawable.avatar_girl_emotion_happy_skin_04
    "avatar_girl_emotion_focused_skin_01" -> R.drawable.avatar_girl_emotion_focused_skin_01
    "avatar_girl_emotion_focused_skin_02" -> R.drawable.avatar_girl_emotion_focused_skin_02
    "avatar_girl_emotion_focused_skin_03" -> R.drawable.avatar_girl_emotion_focused_skin_03
    "avatar_girl_emotion_focused_skin_04" -> R.drawable.avatar_girl_emotion_focused_skin_04
    "avatar_girl_emotion_proud_skin_01" -> R.drawable.avatar_girl_emotion_proud_skin_01
    "avatar_girl_emotion_proud_skin_02" -> R.drawable.avatar_girl_emotion_proud_skin_02
    "avatar_girl_emotion_proud_skin_03" -> R.drawable.avatar_girl_emotion_proud_skin_03
    "avatar_girl_emotion_proud_skin_04" -> R.drawable.avatar_girl_emotion_proud_skin_04
    "avatar_girl_emotion_laugh_skin_01" -> R.drawable.avatar_girl_emotion_laugh_skin_01
    "avatar_girl_emotion_laugh_skin_02" -> R.drawable.avatar_girl_emotion_laugh_skin_02
    "avatar_girl_emotion_laugh_skin_03" -> R.drawable.avatar_girl_emotion_laugh_skin_03
    "avatar_girl_emotion_laugh_skin_04" -> R.drawable.avatar_girl_emotion_laugh_skin_04
    "avatar_girl_emotion_wink_skin_01" -> R.drawable.avatar_girl_emotion_wink_skin_01
    "avatar_girl_emotion_wink_skin_02" -> R.drawable.avatar_girl_emotion_wink_skin_02
    "avatar_girl_emotion_wink_skin_03" -> R.drawable.avatar_girl_emotion_wink_skin_03
    "avatar_girl_emotion_wink_skin_04" -> R.drawable.avatar_girl_emotion_wink_skin_04
    "avatar_girl_emotion_new_skin_01" -> R.drawable.avatar_girl_emotion_new_skin_01
    "avatar_girl_emotion_new_skin_02" -> R.drawable.avatar_girl_emotion_new_skin_02
    "avatar_girl_emotion_new_skin_03" -> R.drawable.avatar_girl_emotion_new_skin_03
    "avatar_girl_emotion_new_skin_04" -> R.drawable.avatar_girl_emotion_new_skin_04

    "avatar_boy_skin_01" -> R.drawable.avatar_boy_skin_01
    "avatar_boy_skin_02" -> R.drawable.avatar_boy_skin_02
    "avatar_boy_skin_03" -> R.drawable.avatar_boy_skin_03
    "avatar_boy_skin_04" -> R.drawable.avatar_boy_skin_04
    "avatar_girl_skin_01" -> R.drawable.avatar_girl_skin_01
    "avatar_girl_skin_02" -> R.drawable.avatar_girl_skin_02
    "avatar_girl_skin_03" -> R.drawable.avatar_girl_skin_03
    "avatar_girl_skin_04" -> R.drawable.avatar_girl_skin_04

    "avatar_boy_clothes_01" -> R.drawable.avatar_boy_clothes_01
    "avatar_boy_clothes_02" -> R.drawable.avatar_boy_clothes_02
    "avatar_boy_clothes_03" -> R.drawable.avatar_boy_clothes_03
    "avatar_boy_clothes_04" -> R.drawable.avatar_boy_clothes_04
    "avatar_boy_clothes_05" -> R.drawable.avatar_boy_clothes_05
    "avatar_boy_clothes_06" -> R.drawable.avatar_boy_clothes_06
    "avatar_boy_clothes_07" -> R.drawable.avatar_boy_clothes_07
    "avatar_boy_clothes_08" -> R.drawable.avatar_boy_clothes_08
    "avatar_boy_clothes_09" -> R.drawable.avatar_boy_clothes_09
    "avatar_boy_clothes_10" -> R.drawable.avatar_boy_clothes_10
    "avatar_boy_clothes_11" -> R.drawable.avatar_boy_clothes_11
    "avatar_boy_clothes_12" -> R.drawable.avatar_boy_clothes_12
    "avatar_boy_clothes_13" -> R.drawable.avatar_boy_clothes_13
    "avatar_girl_clothes_01" -> R.drawable.avatar_girl_clothes_01
    "avatar_girl_clothes_02" -> R.drawable.avatar_girl_clothes_02
    "avatar_girl_clothes_03" -> R.drawable.avatar_girl_clothes_03
    "avatar_girl_clothes_04" -> R.drawable.avatar_girl_clothes_04
    "avatar_girl_clothes_05" -> R.drawable.avatar_girl_clothes_05
    "avatar_girl_clothes_06" -> R.drawable.avatar_girl_clothes_06
    "avatar_girl_clothes_07" -> R.drawable.avatar_girl_clothes_07
    "avatar_girl_clothes_08" -> R.drawable.avatar_girl_clothes_08
    "avatar_girl_clothes_09" -> R.drawable.avatar_girl_clothes_09
    "avatar_girl_clothes_10" -> R.drawable.avatar_girl_clothes_10
    "avatar_girl_clothes_11" -> R.drawable.avatar_girl_clothes_11
    "avatar_girl_clothes_12" -> R.drawable.avatar_girl_clothes_12
    "avatar_girl_clothes_13" -> R.drawable.avatar_girl_clothes_13

    "avatar_boy_shoes_01" -> R.drawable.avatar_boy_shoes_01
    "avatar_boy_shoes_02" -> R.drawable.avatar_boy_shoes_02
    "avatar_boy_shoes_03" -> R.drawable.avatar_boy_shoes_03
    "avatar_boy_shoes_04" -> R.drawable.avatar_boy_shoes_04
    "avatar_girl_shoes_01" -> R.drawable.avatar_girl_shoes_01
    "avatar_girl_shoes_02" -> R.drawable.avatar_girl_shoes_02
    "avatar_girl_shoes_03" -> R.drawable.avatar_girl_shoes_03
    "avatar_girl_shoes_04" -> R.drawable.avatar_girl_shoes_04
    else -> null
}

/**
 * Maps a thumbnail drawable name (`drawableName + "_thumb"`) to its resource id, or null when unknown.
 */
private fun thumbnailByName(name: String): Int? = when (name) {
    "avatar_boy_accessory_backpack_thumb" -> R.drawable.avatar_boy_accessory_backpack_thumb
    "avatar_boy_accessory_binoculars_thumb" -> R.drawable.avatar_boy_accessory_binoculars_thumb
    "avatar_boy_accessory_camera_thumb" -> R.drawable.avatar_boy_accessory_camera_thumb
    "avatar_boy_accessory_chainlock_thumb" -> R.drawable.avatar_boy_accessory_chainlock_thumb
    "avatar_boy_accessory_chainmoon_thumb" -> R.drawable.avatar_boy_accessory_chainmoon_thumb
    "avatar_boy_accessory_crossbody_thumb" -> R.drawable.avatar_boy_accessory_crossbody_thumb
    "avatar_boy_accessory_cutlass_thumb" -> R.drawable.avatar_boy_accessory_cutlass_thumb
    "avatar_boy_accessory_katana_thumb" -> R.drawable.avatar_boy_accessory_katana_thumb
    "avatar_boy_accessory_oxygenpack_thumb" -> R.drawable.avatar_boy_accessory_oxygenpack_thumb
    "avatar_boy_accessory_pouch_thumb" -> R.drawable.avatar_boy_accessory_pouch_thumb
    "avatar_boy_accessory_star_thumb" -> R.drawable.avatar_boy_accessory_star_thumb
    "avatar_boy_accessory_watch_thumb" -> R.drawable.avatar_boy_accessory_watch_thumb
    "avatar_boy_accessory_waistbag_thumb" -> R.drawable.avatar_boy_accessory_waistbag_thumb
    "avatar_boy_accessory_chaincross_thumb" -> R.drawable.avatar_boy_accessory_chaincross_thumb
    "avatar_boy_accessory_gloves_thumb" -> R.drawable.avatar_boy_accessory_gloves_thumb
    "avatar_boy_hair_01_thumb" -> R.drawable.avatar_boy_hair_01_thumb
    "avatar_boy_hair_02_thumb" -> R.drawable.avatar_boy_hair_02_thumb
    "avatar_boy_hair_03_thumb" -> R.drawable.avatar_boy_hair_03_thumb
    "avatar_boy_hair_04_thumb" -> R.drawable.avatar_boy_hair_04_thumb
    "avatar_boy_hair_05_thumb" -> R.drawable.avatar_boy_hair_05_thumb
    "avatar_boy_hair_06_thumb" -> R.drawable.avatar_boy_hair_06_thumb
    "avatar_boy_hair_07_thumb" -> R.drawable.avatar_boy_hair_07_thumb
    "avatar_boy_hair_08_thumb" -> R.drawable.avatar_boy_hair_08_thumb
    "avatar_boy_hair_09_thumb" -> R.drawable.avatar_boy_hair_09_thumb
    "avatar_boy_headwear_beanie_thumb" -> R.drawable.avatar_boy_headwear_beanie_thumb
    "avatar_boy_headwear_cap_thumb" -> R.drawable.avatar_boy_headwear_cap_thumb
    "avatar_boy_headwear_chaincap_thumb" -> R.drawable.avatar_boy_headwear_chaincap_thumb
    "avatar_boy_headwear_helmet_thumb" -> R.drawable.avatar_boy_headwear_helmet_thumb
    "avatar_boy_headwear_ninjaband_thumb" -> R.drawable.avatar_boy_headwear_ninjaband_thumb
    "avatar_boy_headwear_safari_thumb" -> R.drawable.avatar_boy_headwear_safari_thumb
    "avatar_boy_headwear_tricorn_thumb" -> R.drawable.avatar_boy_headwear_tricorn_thumb
    "avatar_girl_accessory_backpack_thumb" -> R.drawable.avatar_girl_accessory_backpack_thumb
    "avatar_girl_accessory_binoculars_thumb" -> R.drawable.avatar_girl_accessory_binoculars_thumb
    "avatar_girl_accessory_camera_thumb" -> R.drawable.avatar_girl_accessory_camera_thumb
    "avatar_girl_accessory_chainlock_thumb" -> R.drawable.avatar_girl_accessory_chainlock_thumb
    "avatar_girl_accessory_chainmoon_thumb" -> R.drawable.avatar_girl_accessory_chainmoon_thumb
    "avatar_girl_accessory_crossbody_thumb" -> R.drawable.avatar_girl_accessory_crossbody_thumb
    "avatar_girl_accessory_cutlass_thumb" -> R.drawable.avatar_girl_accessory_cutlass_thumb
    "avatar_girl_accessory_katana_thumb" -> R.drawable.avatar_girl_accessory_katana_thumb
    "avatar_girl_accessory_oxygenpack_thumb" -> R.drawable.avatar_girl_accessory_oxygenpack_thumb
    "avatar_girl_accessory_pouch_thumb" -> R.drawable.avatar_girl_accessory_pouch_thumb
    "avatar_girl_accessory_star_thumb" -> R.drawable.avatar_girl_accessory_star_thumb
    "avatar_girl_accessory_watch_thumb" -> R.drawable.avatar_girl_accessory_watch_thumb
    "avatar_girl_accessory_waistbag_thumb" -> R.drawable.avatar_girl_accessory_waistbag_thumb
    "avatar_girl_accessory_chaincross_thumb" -> R.drawable.avatar_girl_accessory_chaincross_thumb
    "avatar_girl_accessory_gloves_thumb" -> R.drawable.avatar_girl_accessory_gloves_thumb
    "avatar_girl_hair_01_thumb" -> R.drawable.avatar_girl_hair_01_thumb
    "avatar_girl_hair_02_thumb" -> R.drawable.avatar_girl_hair_02_thumb
    "avatar_girl_hair_03_thumb" -> R.drawable.avatar_girl_hair_03_thumb
    "avatar_girl_hair_04_thumb" -> R.drawable.avatar_girl_hair_04_thumb
    "avatar_girl_hair_05_thumb" -> R.drawable.avatar_girl_hair_05_thumb
    "avatar_girl_hair_06_thumb" -> R.drawable.avatar_girl_hair_06_thumb
    "avatar_girl_hair_07_thumb" -> R.drawable.avatar_girl_hair_07_thumb
    "avatar_girl_hair_08_thumb" -> R.drawable.avatar_girl_hair_08_thumb
    "avatar_girl_hair_09_thumb" -> R.drawable.avatar_girl_hair_09_thumb
    "avatar_girl_headwear_beanie_thumb" -> R.drawable.avatar_girl_headwear_beanie_thumb
    "avatar_girl_headwear_cap_thumb" -> R.drawable.avatar_girl_headwear_cap_thumb
    "avatar_girl_headwear_chaincap_thumb" -> R.drawable.avatar_girl_headwear_chaincap_thumb
    "avatar_girl_headwear_helmet_thumb" -> R.drawable.avatar_girl_headwear_helmet_thumb
    "avatar_girl_headwear_ninjaband_thumb" -> R.drawable.avatar_girl_headwear_ninjaband_thumb
    "avatar_girl_headwear_safari_thumb" -> R.drawable.avatar_girl_headwear_safari_thumb
    "avatar_girl_headwear_tricorn_thumb" -> R.drawable.avatar_girl_headwear_tricorn_thumb
    "avatar_boy_clothes_13_thumb" -> R.drawable.avatar_boy_clothes_13_thumb
    "avatar_boy_clothes_12_thumb" -> R.drawable.avatar_boy_clothes_12_thumb
    "avatar_boy_clothes_11_thumb" -> R.drawable.avatar_boy_clothes_11_thumb
    "avatar_boy_clothes_10_thumb" -> R.drawable.avatar_boy_clothes_10_thumb
    "avatar_boy_clothes_09_thumb" -> R.drawable.avatar_boy_clothes_09_thumb
    "avatar_boy_clothes_08_thumb" -> R.drawable.avatar_boy_clothes_08_thumb
    "avatar_boy_clothes_07_thumb" -> R.drawable.avatar_boy_clothes_07_thumb
    "avatar_boy_clothes_06_thumb" -> R.drawable.avatar_boy_clothes_06_thumb
    "avatar_boy_clothes_05_thumb" -> R.drawable.avatar_boy_clothes_05_thumb
    "avatar_boy_clothes_04_thumb" -> R.drawable.avatar_boy_clothes_04_thumb
    "avatar_boy_clothes_03_thumb" -> R.drawable.avatar_boy_clothes_03_thumb
    "avatar_boy_clothes_02_thumb" -> R.drawable.avatar_boy_clothes_02_thumb
    "avatar_boy_clothes_01_thumb" -> R.drawable.avatar_boy_clothes_01_thumb
    "avatar_girl_clothes_13_thumb" -> R.drawable.avatar_girl_clothes_13_thumb
    "avatar_girl_clothes_12_thumb" -> R.drawable.avatar_girl_clothes_12_thumb
    "avatar_girl_clothes_11_thumb" -> R.drawable.avatar_girl_clothes_11_thumb
    "avatar_girl_clothes_10_thumb" -> R.drawable.avatar_girl_clothes_10_thumb
    "avatar_girl_clothes_09_thumb" -> R.drawable.avatar_girl_clothes_09_thumb
    "avatar_girl_clothes_08_thumb" -> R.drawable.avatar_girl_clothes_08_thumb
    "avatar_girl_clothes_07_thumb" -> R.drawable.avatar_girl_clothes_07_thumb
    "avatar_girl_clothes_06_thumb" -> R.drawable.avatar_girl_clothes_06_thumb
    "avatar_girl_clothes_05_thumb" -> R.drawable.avatar_girl_clothes_05_thumb
    "avatar_girl_clothes_04_thumb" -> R.drawable.avatar_girl_clothes_04_thumb
    "avatar_girl_clothes_03_thumb" -> R.drawable.avatar_girl_clothes_03_thumb
    "avatar_girl_clothes_02_thumb" -> R.drawable.avatar_girl_clothes_02_thumb
    "avatar_girl_clothes_01_thumb" -> R.drawable.avatar_girl_clothes_01_thumb
    "avatar_girl_shoes_04_thumb" -> R.drawable.avatar_girl_shoes_04_thumb
    "avatar_girl_shoes_03_thumb" -> R.drawable.avatar_girl_shoes_03_thumb
    "avatar_girl_shoes_02_thumb" -> R.drawable.avatar_girl_shoes_02_thumb
    "avatar_girl_shoes_01_thumb" -> R.drawable.avatar_girl_shoes_01_thumb
    "avatar_boy_shoes_04_thumb" -> R.drawable.avatar_boy_shoes_04_thumb
    "avatar_boy_shoes_03_thumb" -> R.drawable.avatar_boy_shoes_03_thumb
    "avatar_boy_shoes_02_thumb" -> R.drawable.avatar_boy_shoes_02_thumb
    "avatar_boy_shoes_01_thumb" -> R.drawable.avatar_boy_shoes_01_thumb
    "avatar_boy_skin_01_thumb" -> R.drawable.avatar_boy_skin_01_thumb
    "avatar_boy_skin_02_thumb" -> R.drawable.avatar_boy_skin_02_thumb
    "avatar_boy_skin_03_thumb" -> R.drawable.avatar_boy_skin_03_thumb
    "avatar_boy_skin_04_thumb" -> R.drawable.avatar_boy_skin_04_thumb
    "avatar_girl_skin_01_thumb" -> R.drawable.avatar_girl_skin_01_thumb
    "avatar_girl_skin_02_thumb" -> R.drawable.avatar_girl_skin_02_thumb
    "avatar_girl_skin_03_thumb" -> R.drawable.avatar_girl_skin_03_thumb
    "avatar_girl_skin_04_thumb" -> R.drawable.avatar_girl_skin_04_thumb
    "avatar_girl_emotion_sleepy_thumb" -> R.drawable.avatar_girl_emotion_sleepy_thumb
    "avatar_girl_emotion_wink_thumb" -> R.drawable.avatar_girl_emotion_wink_thumb
    "avatar_girl_emotion_laugh_thumb" -> R.drawable.avatar_girl_emotion_laugh_thumb
    "avatar_girl_emotion_proud_thumb" -> R.drawable.avatar_girl_emotion_proud_thumb
    "avatar_girl_emotion_happy_thumb" -> R.drawable.avatar_girl_emotion_happy_thumb
    "avatar_girl_emotion_focused_thumb" -> R.drawable.avatar_girl_emotion_focused_thumb
    "avatar_girl_emotion_new_thumb" -> R.drawable.avatar_girl_emotion_new_thumb
    "avatar_boy_emotion_sleepy_thumb" -> R.drawable.avatar_boy_emotion_sleepy_thumb
    "avatar_boy_emotion_wink_thumb" -> R.drawable.avatar_boy_emotion_wink_thumb
    "avatar_boy_emotion_laugh_thumb" -> R.drawable.avatar_boy_emotion_laugh_thumb
    "avatar_boy_emotion_proud_thumb" -> R.drawable.avatar_boy_emotion_proud_thumb
    "avatar_boy_emotion_happy_thumb" -> R.drawable.avatar_boy_emotion_happy_thumb
    "avatar_boy_emotion_focused_thumb" -> R.drawable.avatar_boy_emotion_focused_thumb
    "avatar_boy_emotion_new_thumb" -> R.drawable.avatar_boy_emotion_new_thumb
    "avatar_boy_emotion_calm_thumb" -> R.drawable.avatar_boy_emotion_calm_thumb
    "avatar_girl_emotion_calm_thumb" -> R.drawable.avatar_girl_emotion_calm_thumb
    else -> null
}

/**
 * Resolves avatar items to drawable resource ids.
 */
object AvatarDrawables {
    /**
     * Tries the skin-specific artwork, then the item's own drawable, then the starter item of the
     * same character and layer (skin-specific first, then its own drawable).
     */
    fun resolve(item: AvatarItem, skinId: String): Int? =
        byName(item.artworkFor(skinId)) ?: byName(item.drawableName) ?: ProofCatalog.starterFor(item.characterId, item.layer)
            ?.let { byName(it.artworkFor(skinId)) ?: byName(it.drawableName) }

    /**
     * The compact thumbnail for the item, or null when none is mapped.
     */
    fun thumbnail(item: AvatarItem): Int? = thumbnailByName(item.drawableName + "_thumb")
}
