/*
 * Builds the content of the child's info sheets (crystals, level, streak, weekly boss and chest)
 * as InfoSheetModel values with art names, facts, notes and action chips. Each builder is a pure
 * function of the progress, boss or catalog data passed in, and keeps no state between calls. The
 * level sheet asks nextLevelRewards about level + 1, which joins a fixed rotation rule with
 * catalog items gated at that level. The streak sheet leaves out its milestone fact and note when
 * nextStreakMilestone returns null. The chest sheet shows the item pool from chestPool and the
 * percentage of every rarity.
 */
package ru.dratador.app.ui.child

import ru.dratador.app.auth.Boss
import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.auth.Progress
import ru.dratador.app.ui.design.AvatarLook
import ru.dratador.app.ui.design.BossFaces
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.Rarities

/** Порядок строк в «Опыт по сферам». */
private val statOrder = listOf(
    "HOME" to "Помощь семье",
    "STUDY" to "Учёба",
    "RESPONSIBILITY" to "Ответственность",
    "SELF" to "Самостоятельность"
)

/** Иллюстрация для каждой сферы — монеты-токены. */
private val statArt = mapOf(
    "HOME" to "token_medal",
    "STUDY" to "token_star",
    "RESPONSIBILITY" to "token_trophy",
    "SELF" to "token_flame"
)

/** Справка по кристаллам: откуда берутся и на что тратятся. */
fun crystalsSheet(coins: Int): InfoSheetModel = InfoSheetModel(
    kind = InfoSheetKind.CRYSTALS,
    artName = "crystal",
    title = "Кристаллы",
    subtitle = "Игровая валюта",
    slot = InfoSlot.Columns(
        left = InfoColumn(
            title = "Откуда берутся",
            rows = listOf(
                InfoRow("token_star", "За выполненное задание", "1 за 10 XP"),
                InfoRow("xp_shield", "За новый уровень", "50"),
                InfoRow("chest_common_closed", "Из сундука, если вещь уже есть", "20"),
            ),
        ),
        right = InfoColumn(
            title = "На что тратить",
            rows = listOf(
                InfoRow("chest_common_closed", "Сундук", "20"),
                InfoRow("token_flame", "Починить пропущенный день", "30"),
                InfoRow("token_medal", "Одежда, причёски, сцены, карты", "своя цена"),
                InfoRow("token_star", "Награда от родителя", "своя цена"),
            ),
        ),
    ),
    facts = listOf(InfoFact("crystal", "Сейчас у тебя", coins.toString())),
    notes = listOf(
        "Кристаллы игровые: за них не платят настоящими деньгами.",
        "Они копятся сами, пока ты делаешь задания.",
    ),
    chips = listOf(
        InfoChip("В магазин", QuestIcons.chest, ChildAction.Navigate("shop")),
        InfoChip("Награды", QuestIcons.reward, ChildAction.Navigate("shop-rewards")),
        InfoChip("Гардероб", QuestIcons.set, ChildAction.OpenWardrobe),
    ),
)

/**
 * Что откроется при следующем уровне. На каждом десятом уровне — крупная награда,
 * остальные уровни чередуют сундук и кристаллы, плюс вещи, открываемые этим уровнем.
 */
fun nextLevelRewards(level: Int, items: List<Cosmetic>): List<String> {
    // Collects only catalog items that unlock at exactly this level (unlockKind "LEVEL" and
    // unlockValue equal to it), labelled by their raw id.
    val gates = items.filter { it.unlockKind == "LEVEL" && it.unlockValue == level }
        .map { "открывается ${it.id}" }
    // The branches are checked in order, so a multiple of ten always gets the big reward and never
    // goes through the rotation.
    val byRule = when {
        level % 10 == 0 -> listOf("новая карта, титул и легендарный сундук")
        // The rotation is a four-step cycle where step 1 gives a chest, step 2 gives 50 crystals,
        // and steps 0 and 3 add nothing from the rule.
        levelRotationStep(level) == 1 -> listOf("сундук")
        levelRotationStep(level) == 2 -> listOf("50 кристаллов")
        else -> emptyList()
    }
    // The rule reward comes before the gated items, and the result may be empty. levelSheet turns
    // an empty join into "новый предмет" through ifBlank.
    return byRule + gates
}

/**
 * Maps a level onto the four-step cycle so that it keeps running smoothly across the skipped tenth
 * levels.
 */
private fun levelRotationStep(level: Int): Int {
    // Levels below 2 fall on step 0 and get no rule reward.
    if (level < 2) return 0
    // Removing one per passed tenth level keeps the cycle gap-free. For example, level 3 gives 3 -
    // 0 - 2 = 1 (chest), level 4 gives 2 (crystals), level 9 gives 7 % 4 = 3, and level 11 gives
    // 11 - 1 - 2 = 8 % 4 = 0, which continues right after 9.
    val withoutBossLevels = level - level / 10 - 2
    return withoutBossLevels % 4
}

/** Справка по уровню: твои числа и что даст следующий. */
fun levelSheet(
    progress: Progress,
    look: AvatarLook,
    name: String,
    title: String,
    items: List<Cosmetic>,
): InfoSheetModel = InfoSheetModel(
    kind = InfoSheetKind.LEVEL,
    artName = "xp_shield",
    title = "Уровень ${progress.level}",
    subtitle = progress.career,
    slot = InfoSlot.Character(
        look, name, title, progress.career,
        progress.xpIntoLevel, progress.xpForNext,
    ),
    facts = statOrder.map { (key, label) ->
        InfoFact(statArt.getValue(key), label, "${progress.stats[key] ?: 0} XP")
    },
    notes = listOf(
        "Уровень растёт от опыта за задания. Чем сложнее задание, тем больше XP.",
        "Следующий уровень даст: ${nextLevelRewards(progress.level + 1, items).joinToString(", ").ifBlank { "новый предмет" }}.",
    ),
    chips = listOf(
        InfoChip("Достижения", QuestIcons.medal, ChildAction.Navigate("collection-achievements")),
        InfoChip("Коллекция", QuestIcons.set, ChildAction.Navigate("collection")),
    ),
)

/** Ближайшая веха серии и награда за неё; после 100 дней вех нет. */
fun nextStreakMilestone(streak: Int): Pair<Int, String>? = when {
    // The comparisons are strict, so a streak that sits exactly on a milestone already shows the
    // next one. For example, a streak of 7 points to 30.
    streak < 7 -> 7 to "30 XP и сундук"
    streak < 30 -> 30 to "100 XP и сундук"
    // From 100 days on the function returns null, and the sheets then show no milestone.
    streak < 100 -> 100 to "300 XP и сундук"
    else -> null
}

/** Справка по серии: сколько дней, страховки и ближайшая веха. */
fun streakSheet(progress: Progress): InfoSheetModel {
    // Both the milestone fact and the milestone note come from this one value, so a null value
    // drops both of them through listOfNotNull.
    val next = nextStreakMilestone(progress.streak)
    return InfoSheetModel(
        kind = InfoSheetKind.STREAK,
        artName = "token_flame",
        title = "Серия",
        subtitle = "${progress.streak} дней подряд",
        slot = InfoSlot.Streak(progress.streak, progress.repairableDate),
        facts = listOfNotNull(
            InfoFact("token_flame", "Заморозки", "${progress.freezesLeft} из 2 в этом месяце"),
            next?.let { (days, reward) ->
                InfoFact("token_medal", "Ближайшая веха", "$days дней — $reward")
            },
        ),
        notes = listOfNotNull(
            "Серия растёт, когда за день закрыто хотя бы одно задание.",
            "Два пропуска в месяц прощаются сами, серия от них не прерывается.",
            next?.let { (days, reward) -> "На $days дней ты получишь $reward." },
        ),
        chips = listOf(
            InfoChip("Достижения", QuestIcons.medal, ChildAction.Navigate("collection-achievements")),
        ),
    )
}

/** Справка по боссу недели: цель, урон, осталось, награда, лор. */
fun bossSheet(boss: Boss): InfoSheetModel {
    // The boss face is picked from weekStart alone, so every call for the same week gets the same
    // art, name and lore.
    val face = BossFaces.forWeek(boss.weekStart)
    // Clamped so that damage above the goal shows 0 remaining instead of a negative number. For
    // example, hp 200 with damage 250 gives 0.
    val left = (boss.hp - boss.damage).coerceAtLeast(0)
    return InfoSheetModel(
        kind = InfoSheetKind.BOSS,
        artName = face.artName,
        title = face.displayName,
        subtitle = "Босс недели",
        slot = InfoSlot.BossBar(face.id, boss.damage, boss.hp),
        facts = listOf(
            InfoFact("token_medal", "Цель недели", "${boss.hp} XP"),
            InfoFact("token_star", "Нанесено", "${boss.damage} XP"),
            InfoFact("token_flame", "Осталось", "$left XP"),
            InfoFact("chest_uncommon_closed", "Награда за победу", "Сундук и 50 XP", "UNCOMMON"),
        ),
        notes = listOf(
            face.lore,
            "Любое задание, которое ты закрыл на этой неделе, бьёт по боссу опытом.",
            "За победу — необычный сундук и 50 XP.",
            "Из этого сундука примерно ${Rarities.oddsLine("UNCOMMON")}.",
            "Проиграть боссу нельзя. Если неделя закончится, ничего не отнимут.",
        ),
        chips = listOf(
            InfoChip(
                "Что в сундуке", QuestIcons.chest,
                ChildAction.OpenInfo(InfoSheetKind.CHEST, "UNCOMMON"),
            ),
        ),
    )
}

/** Справка по сундуку: редкость, шанс, что внутри, цена. */
fun chestSheet(
    rarity: String,
    items: List<Cosmetic>,
    characterId: String,
    owned: Boolean,
): InfoSheetModel {
    // The rarity string is used both for the lookup here and, lowercased, for the art name. For
    // example, "UNCOMMON" becomes "chest_uncommon_closed".
    val info = Rarities.of(rarity)
    // The pool depends on the catalog, the rarity and the character. An empty pool makes the
    // showcase display its emptyText.
    val pool = chestPool(items, rarity, characterId)
    // The facts list the percentage of every rarity, not just this chest's. The single chip is
    // "Открыть" (which closes the sheet) when the chest is owned, and otherwise a purchase for 20
    // crystals.
    return InfoSheetModel(
        kind = InfoSheetKind.CHEST,
        artName = "chest_${rarity.lowercase()}_closed",
        title = "${info.displayName} сундук",
        subtitle = "Что может выпасть",
        slot = InfoSlot.Showcase(
            pool.map { ShowcaseItem(it.id, it.kind, it.rarity, it.unlocked) },
            emptyText = "Список появится, когда загрузится каталог.",
        ),
        facts = Rarities.all.map { r ->
            InfoFact(
                artName = "chest_${r.id.lowercase()}_closed",
                label = r.displayName,
                value = "${r.percent}%",
                rarity = r.id,
            )
        },
        notes = listOf(
            "Вещь, которая у тебя уже есть, из сундука не придёт — дубликатов не бывает.",
            "Если ты собрал уже всё, вместо вещи придут 20 кристаллов, а не пустота.",
            "Что внутри, решено в тот момент, когда сундук достался, а не когда ты его открываешь. Закрывать и открывать приложение бесполезно.",
        ),
        chips = listOf(
            if (owned) InfoChip("Открыть", QuestIcons.chest, ChildAction.CloseInfo)
            else InfoChip("Купить за 20", QuestIcons.crystal, ChildAction.BuyChest),
        ),
    )
}
