/*
 * Provides one fixed ChildHomeModel as sample data for UI previews. Its four quest cards are in
 * the states AVAILABLE, SUBMITTED, REWORK and QUEUED. Fields not set here keep their defaults:
 * background "bg_01", card "card_01", no title, empty chest and library lists, a default Boss and
 * two streak freezes.
 */
package ru.dratador.app.ui.child

import ru.dratador.app.ui.design.AvatarLook
import ru.dratador.app.ui.design.QuestCardModel
import ru.dratador.app.ui.design.QuestState

/** Тестовые данные для превью UI. */
object ChildPreviewData {
    /**
     * Balance and rewards are ready-to-show strings. Only the first and third cards have a
     * deadline and only the first a proof, so cards with and without these optional fields appear
     * side by side.
     */
    val home = ChildHomeModel(
        name = "Лисёнок",
        balance = "1 240 ₽",
        cardSuffix = "4827",
        level = 6,
        xpIntoLevel = 40,
        xpForNext = 160,
        streak = 12,
        coins = 84,
        avatar = AvatarLook.starter,
        quests = listOf(
            QuestCardModel(
                id = "room",
                title = "Навести порядок в комнате",
                reward = "+150 ₽ · 80 XP",
                state = QuestState.AVAILABLE,
                deadline = "20:00",
                proof = "фото",
                category = "HOME",
            ),
            QuestCardModel(
                id = "book",
                title = "Прочитать 20 страниц",
                reward = "+50 XP",
                state = QuestState.SUBMITTED,
                category = "STUDY",
            ),
            QuestCardModel(
                id = "bag",
                title = "Собрать рюкзак",
                reward = "+30 ₽",
                state = QuestState.REWORK,
                deadline = "вчера, 21:00",
                category = "RESPONSIBILITY",
            ),
            QuestCardModel(
                id = "plants",
                title = "Полить цветы",
                reward = "+20 XP",
                state = QuestState.QUEUED,
                category = "SELF",
            ),
        ),
    )
}
