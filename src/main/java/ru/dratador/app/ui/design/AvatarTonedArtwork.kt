/*
 * Holds a fixed set of asset IDs marked for toning: the same seven emotion suffixes for both the
 * "boy" and "girl" characters.
 */
package ru.dratador.app.ui.design

/**
 * ID ассетов аватара, которые тонируются при отрисовке.
 */
object AvatarTonedArtwork {
    /**
     * Lookups are exact string matches, so "girl_emotion_calm", the starter emotion, is not in the
     * set.
     */
    val ids: Set<String> = setOf(
        "boy_emotion_happy",
        "boy_emotion_new",
        "boy_emotion_sleepy",
        "boy_emotion_proud",
        "boy_emotion_wink",
        "boy_emotion_laugh",
        "boy_emotion_focused",
        "girl_emotion_happy",
        "girl_emotion_new",
        "girl_emotion_sleepy",
        "girl_emotion_proud",
        "girl_emotion_wink",
        "girl_emotion_laugh",
        "girl_emotion_focused"
    )
}
