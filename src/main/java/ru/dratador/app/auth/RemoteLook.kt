/*
 * Holds one id per appearance slot, each with a default, so any slot left out at construction
 * takes its preset value.
 */
package ru.dratador.app.auth

data class RemoteLook(
    val characterId: String = "girl",
    val skinId: String = "girl_skin_01",
    val clothesId: String = "girl_clothes_01",
    val hairId: String = "girl_hair_01",
    val shoesId: String = "girl_shoes_01",
    val headwearId: String = "",
    val accessoryId: String = "",
    val emotionId: String = "girl_emotion_calm",
    val backgroundId: String = "bg_01",
    val cardId: String = "card_01",
    val titleId: String = "",
)
