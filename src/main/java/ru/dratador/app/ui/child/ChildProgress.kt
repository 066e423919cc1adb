package ru.dratador.app.ui.child

import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.auth.Progress
import ru.dratador.app.auth.RemoteLook
import ru.dratador.app.ui.design.AvatarLook
import ru.dratador.app.ui.design.cosmeticName

/** Накладывает прогресс с сервера: уровень, опыт, серию, монеты, заморозки. */
fun ChildHomeModel.withProgress(progress: Progress): ChildHomeModel = copy(
    level = progress.level,
    xpIntoLevel = progress.xpIntoLevel,
    xpForNext = progress.xpForNext,
    streak = progress.streak,
    coins = progress.coins,
    repairableDate = progress.repairableDate,
    freezesLeft = progress.freezesLeft,
)

/**
 * Экипированная кастомизация с сервера. Титул разворачиваем в его имя по каталогу [items];
 * фон и рамка остаются id.
 */
fun ChildHomeModel.withLook(look: RemoteLook, items: List<Cosmetic> = emptyList()): ChildHomeModel =
    copy(
        backgroundId = look.backgroundId,
        cardId = look.cardId,
        title = titleName(look.titleId, items),
    )

/** Имя экипированного титула, а не его id; скрываем, если вещи нет в каталоге. */
fun titleName(titleId: String, items: List<Cosmetic>): String {
    // A blank id means no title is equipped, so nothing is shown and the catalog is never
    // searched.
    if (titleId.isBlank()) return ""
    // A title missing from the catalog, including when the catalog is empty by default, gives an
    // empty string rather than a raw id.
    val item = items.firstOrNull { it.id == titleId } ?: return ""
    // Имя, совпавшее с id, считаем ненайденным и не показываем.
    val name = cosmeticName(item)
    // If cosmeticName returns the id itself, that counts as no name. For example, id "t_07" with
    // name "t_07" gives "". A null name also gives "" through orEmpty.
    return if (name == titleId) "" else name.orEmpty()
}

/** Модель профиля из прогресса, имени и аватара. */
fun profileModel(name: String, avatar: AvatarLook, progress: Progress, title: String = ""): ProfileModel =
    ProfileModel(
        name = name,
        title = title,
        level = progress.level,
        xpIntoLevel = progress.xpIntoLevel,
        xpForNext = progress.xpForNext,
        career = progress.career,
        coins = progress.coins,
        streak = progress.streak,
        freezesLeft = progress.freezesLeft,
        repairableDate = progress.repairableDate,
        stats = progress.stats,
        avatar = avatar,
    )
