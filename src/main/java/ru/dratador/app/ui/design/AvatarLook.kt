package ru.dratador.app.ui.design

/**
 * Внешний вид аватара героя — набор ID его слоёв.
 * Головной убор и аксессуар необязательны (null — слой отсутствует).
 */
data class AvatarLook(
    val characterId: String = "girl",
    val skinId: String = "girl_skin_01",
    val clothesId: String = "girl_clothes_01",
    val hairId: String = "girl_hair_01",
    val shoesId: String = "girl_shoes_01",
    val headwearId: String? = null,
    val accessoryId: String? = null,
    val emotionId: String = "girl_emotion_calm"
) {
    /**
     * starterOf builds every ID as "<characterId>_<slot>", so starterOf("boy") gives "boy_skin_01"
     * and "boy_emotion_calm"; starter equals starterOf("girl") field for field. Both leave
     * headwear and accessory null.
     */
    companion object {
        /** Стартовый облик по умолчанию. */
        val starter = AvatarLook()

        /** Стартовый облик для персонажа [characterId]. */
        fun starterOf(characterId: String): AvatarLook = AvatarLook(
            characterId = characterId,
            skinId = "${characterId}_skin_01",
            clothesId = "${characterId}_clothes_01",
            hairId = "${characterId}_hair_01",
            shoesId = "${characterId}_shoes_01",
            headwearId = null,
            accessoryId = null,
            emotionId = "${characterId}_emotion_calm"
        )
    }
}
