package ru.dratador.app.ui.child

import ru.dratador.app.auth.Boss
import ru.dratador.app.auth.LibraryQuest
import ru.dratador.app.ui.design.AvatarLook
import ru.dratador.app.ui.design.QuestCardModel

/** Всё, что рисует главный экран ребёнка — уже готовые к показу строки и готовые [QuestCardModel]. */
data class ChildHomeModel(
    val name: String,
    val balance: String,
    val cardSuffix: String,
    val level: Int,
    val xpIntoLevel: Int,
    val xpForNext: Int,
    val streak: Int,
    val coins: Int,
    val avatar: AvatarLook,
    val quests: List<QuestCardModel>,
    /** id кастомизации: какой фон/рамку ребёнок надел. */
    val backgroundId: String = "bg_01",
    val cardId: String = "card_01",
    val title: String = "",
    /** Неоткрытые сундуки. */
    val unopenedChests: List<Pair<String, String>> = emptyList(),
    /** Библиотека простых заданий ребёнка. */
    val library: List<LibraryQuest> = emptyList(),
    /** Текущий босс-квест. */
    val boss: Boss = Boss(),
    /** До какой даты ещё можно отремонтировать пропущенный день. */
    val repairableDate: String = "",
    /** Сколько заморозок streak осталось. */
    val freezesLeft: Int = 2,
)
