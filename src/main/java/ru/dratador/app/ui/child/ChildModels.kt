/*
 * Turns the server's WorkspaceData into the models the child screens draw: home, quest cards,
 * shop, collection, history, profile and info sheets. Amounts go through roubles and task statuses
 * through questState, and questCard combines both with deadline and proof text. childHomeModel
 * builds a card for every task and marks a card as queued when its id is in pendingTaskIds. The
 * current instant and the system zone are defaults only, so passing fixed values makes deadline
 * text and overdue flags repeatable.
 */
package ru.dratador.app.ui.child

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dratador.app.auth.LibraryQuest
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.ui.avatar.toAvatarLook
import ru.dratador.app.ui.design.QuestCardModel
import ru.dratador.app.ui.design.QuestState

// Модели детских экранов из рабочего пространства, которое отдал сервер.

private val clock = DateTimeFormatter.ofPattern("HH:mm")

/** Сумма в копейках как рубли: «1 240 ₽»; копейки — только если они есть. */
fun roubles(kopecks: Long): String {
    // Integer division drops the kopecks, and "%,d" with the ru locale adds the locale's thousands
    // separator, so 124050 gives a whole part of 1 240.
    val whole = String.format(Locale.forLanguageTag("ru"), "%,d", kopecks / 100)
    // abs keeps the remainder's sign out of the output: for -150 the remainder is -50, which is
    // printed as 50.
    val fraction = Math.abs(kopecks % 100)
    // padStart keeps two digits, so 1205 gives "12,05 ₽" rather than "12,5 ₽", and 1200 gives "12
    // ₽" with no fraction.
    return if (fraction == 0L) "$whole ₽" else "$whole,${fraction.toString().padStart(2, '0')} ₽"
}

/** Статус задания с сервера как состояние карточки; действие в очереди офлайна — QUEUED. */
fun questState(status: String, queued: Boolean = false): QuestState = when {
    // This is checked first, so a queued offline action hides any server status, even APPROVED.
    queued -> QuestState.QUEUED
    status == "AVAILABLE" -> QuestState.AVAILABLE
    status == "ACCEPTED" -> QuestState.TAKEN
    status == "SUBMITTED" -> QuestState.SUBMITTED
    status == "REVISION_REQUESTED" -> QuestState.REWORK
    status == "APPROVED" -> QuestState.DONE
    status == "EXPIRED" -> QuestState.EXPIRED
    // Both CANCELLED and DECLINED map to CANCELLED; an empty or unrecognised status gives UNKNOWN.
    status == "CANCELLED" || status == "DECLINED" -> QuestState.CANCELLED
    else -> QuestState.UNKNOWN
}

/** Карточка задания: награда «+150 ₽ · 80 XP», срок «сегодня, 20:00», нужное подтверждение. */
fun questCard(
    task: RemoteTask,
    queued: Boolean = false,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): QuestCardModel {
    val state = questState(task.status, queued)
    // A missing or unparseable deadline becomes null. The card then has empty deadline text and
    // can only be overdue if its state is EXPIRED.
    val deadline = task.deadlineAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
    // These are the states the child can still act on. Only these become overdue once the deadline
    // has passed, while EXPIRED is always overdue.
    val open = state == QuestState.AVAILABLE || state == QuestState.TAKEN || state == QuestState.REWORK
    // Reward example: 15000 kopecks and 80 XP give "+150 ₽ · 80 XP". If both are zero, the reward
    // is just "+". The deadline is the lower-cased day label followed by HH:mm in the given zone.
    return QuestCardModel(
        id = task.id,
        title = task.title,
        reward = "+" + listOfNotNull(
            roubles(task.rewardKopecks).takeIf { task.rewardKopecks > 0 },
            "${task.xp} XP".takeIf { task.xp > 0 },
        ).joinToString(" · "),
        state = state,
        // Замечание родителя к доработке важнее описания.
        note = task.statusComment.ifBlank { task.description },
        deadline = deadline?.let {
            "${historyDayLabel(it.toString(), now, zone).lowercase()}, ${clock.format(it.atZone(zone))}"
        }.orEmpty(),
        overdue = state == QuestState.EXPIRED || (open && deadline != null && deadline.isBefore(now)),
        proof = listOfNotNull(
            "фото".takeIf { task.requirePhoto },
            "видео".takeIf { task.requireVideo },
            "комментарий".takeIf { task.requireComment },
        ).joinToString(", "),
        category = task.category,
    )
}

/** Задание из библиотеки — всегда доступно, награда только опытом. */
fun libraryCard(quest: LibraryQuest): QuestCardModel = QuestCardModel(
    id = quest.id,
    title = quest.title,
    reward = "+${quest.xp} XP",
    state = QuestState.AVAILABLE,
    note = quest.description,
    category = quest.category,
)

/** Главный экран ребёнка; [childId] даёт последние цифры карты. */
fun childHomeModel(
    workspace: WorkspaceData,
    name: String,
    childId: String = "",
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): ChildHomeModel = ChildHomeModel(
    name = name,
    balance = roubles(workspace.wallet.balanceKopecks),
    cardSuffix = Math.floorMod(childId.hashCode(), 10_000).toString().padStart(4, '0'),
    level = 1,
    xpIntoLevel = 0,
    xpForNext = 0,
    streak = 0,
    coins = 0,
    avatar = workspace.collection.look.toAvatarLook(),
    quests = workspace.tasks.map { questCard(it, it.id in workspace.pendingTaskIds, now, zone) },
    unopenedChests = unopenedChests(workspace),
    library = workspace.library,
    boss = workspace.boss,
).withProgress(workspace.progress).withLook(workspace.collection.look, workspace.collection.items)

/** Неоткрытые сундуки: id и редкость. */
private fun unopenedChests(workspace: WorkspaceData): List<Pair<String, String>> =
    workspace.chests.filter { it.openedAt.isBlank() }.map { it.id to it.rarity }

/** Магазин: кристаллы, свои сундуки, награды семьи и вещи, которые можно купить своему герою. */
fun shopModel(workspace: WorkspaceData): ShopModel {
    // The equipped look's character decides which items the shop offers.
    val character = workspace.collection.look.characterId
    return ShopModel(
        coins = workspace.progress.coins,
        // Витрина сундук не открывает, ей нужно только имя — уникальное, это ключ строки.
        chests = unopenedChests(workspace).mapIndexed { i, (_, rarity) -> "Сундук ${i + 1}" to rarity },
        rewards = workspace.rewards.filter { it.active },
        redemptions = workspace.redemptions,
        purchasable = workspace.collection.items.filter {
            // The shop offers only items unlocked through SHOP that are not yet unlocked and that
            // belong either to this character or to every character (blank characterId).
            it.unlockKind == "SHOP" && !it.unlocked && (it.characterId.isBlank() || it.characterId == character)
        },
    )
}

/** Коллекция: вещи своего героя и общие, наборы, достижения, что надето. */
fun collectionModel(workspace: WorkspaceData): CollectionModel {
    // This look serves twice: it filters the items by character, and wornIds turns it into the
    // equipped set.
    val look = workspace.collection.look
    return CollectionModel(
        items = workspace.collection.items.filter { it.characterId.isBlank() || it.characterId == look.characterId },
        sets = workspace.collection.sets,
        achievements = workspace.achievements,
        equipped = wornIds(look),
    )
}

/** История: выполненное, обмены и открытые сундуки, новое сверху. */
fun historyModel(workspace: WorkspaceData): HistoryModel = HistoryModel(
    buildHistory(workspace.tasks, workspace.redemptions, workspace.chests, workspace.collection.items) { "+" + roubles(it) },
)

/** Профиль: прогресс, облик и надетый титул. */
fun childProfileModel(workspace: WorkspaceData, name: String): ProfileModel = profileModel(
    name = name,
    avatar = workspace.collection.look.toAvatarLook(),
    progress = workspace.progress,
    title = titleName(workspace.collection.look.titleId, workspace.collection.items),
)

/** Справка, которую просит [info]; для сундука [ChildAction.OpenInfo.arg] — редкость. */
fun infoSheetModel(info: ChildAction.OpenInfo, workspace: WorkspaceData, name: String): InfoSheetModel {
    val collection = workspace.collection
    // The when covers every InfoSheetKind with no else branch, so adding a kind requires adding a
    // branch here.
    return when (info.kind) {
        InfoSheetKind.CRYSTALS -> crystalsSheet(workspace.progress.coins)
        InfoSheetKind.LEVEL -> levelSheet(
            workspace.progress, collection.look.toAvatarLook(), name,
            titleName(collection.look.titleId, collection.items), collection.items,
        )
        InfoSheetKind.STREAK -> streakSheet(workspace.progress)
        InfoSheetKind.BOSS -> bossSheet(workspace.boss)
        InfoSheetKind.CHEST -> {
            // A blank arg falls back to COMMON, so the chest sheet always has a rarity to
            // describe.
            val rarity = info.arg.ifBlank { "COMMON" }
            // owned is true only when some chest of exactly this rarity has a blank openedAt,
            // meaning it is still unopened.
            chestSheet(
                rarity, collection.items, collection.look.characterId,
                owned = workspace.chests.any { it.openedAt.isBlank() && it.rarity == rarity },
            )
        }
    }
}
