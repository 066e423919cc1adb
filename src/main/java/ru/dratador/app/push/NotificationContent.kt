/*
 * Turns a raw push JSON string into what the user sees. notificationPayload parses the string into
 * a NotificationPayload. notificationContent maps a kind string and that payload to a title, body,
 * art key and rarity. notificationWeight ranks the kind, and notificationIsland picks an island
 * key, both from the same parsed payload. All functions are pure and share no state; unknown kinds
 * fall back to generic text, weight 10 and an empty island key.
 */
package ru.dratador.app.push

import org.json.JSONObject

/**
 * Island keys handed to the instant VFX by [notificationIsland].
 */
const val ISLAND_COINS = "island-coins"
const val ISLAND_LEVEL = "island-level"

/** Полезная нагрузка пуша: числа и ключи из JSON. */
data class NotificationPayload(
    val xp: Int = 0,
    val crystals: Int = 0,
    val rarity: String = "",
    val source: String = "",
    val chestId: String = "",
    val level: Int = 0,
    val rank: String = "",
    val unlocked: List<String> = emptyList(),
    /** Ключ ачивки. */
    val achievementId: String = "",
    val weekStart: String = "",
    val setId: String = "",
    val days: Int = 0,
    val freezesLeft: Int = 0,
    val redemptionId: String = "",
    val rewardId: String = "",
    val priceCrystals: Int = 0,
    val comment: String = "",
    val amountKopecks: Long = 0,
)

/** Разобрать payload; пустой или битый JSON не роняет, а даёт пустую нагрузку. */
fun notificationPayload(raw: String?): NotificationPayload {
    /**
     * Null, empty or whitespace-only input returns the defaults before any parsing is attempted.
     */
    if (raw.isNullOrBlank()) return NotificationPayload()
    /**
     * A malformed string or a non-object root such as an array makes the constructor throw;
     * runCatching turns that into the same default payload.
     */
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return NotificationPayload()
    /**
     * Null when the key is absent or does not hold an array; unlocked then stays empty.
     */
    val arr = json.optJSONArray("unlocked")
    /**
     * The opt* getters return fallbacks instead of throwing: a missing or unconvertible number
     * becomes 0 and a missing string becomes empty, so absent fields match the data class
     * defaults.
     */
    return NotificationPayload(
        xp = json.optInt("xp"),
        crystals = json.optInt("crystals"),
        rarity = json.optString("rarity"),
        source = json.optString("source"),
        chestId = json.optString("chest_id"),
        level = json.optInt("level"),
        rank = json.optString("rank"),
        unlocked = buildList {
            // arr!! cannot fail here: when arr is null the range is 0 until 0 and the body never
            // runs. Example: ["hat","bow"] gives a list of two strings.
            for (i in 0 until (arr?.length() ?: 0)) add(arr!!.optString(i))
        },
        achievementId = json.optString("achievement_id"),
        weekStart = json.optString("week_start"),
        setId = json.optString("set_id"),
        days = json.optInt("days"),
        freezesLeft = json.optInt("freezes_left"),
        redemptionId = json.optString("redemption_id"),
        rewardId = json.optString("reward_id"),
        priceCrystals = json.optInt("price_crystals"),
        comment = json.optString("comment"),
        amountKopecks = json.optLong("amount_kopecks"),
    )
}

/**
 * Итоговый вид: заголовок, текст, иллюстрация пузыря и редкость (пустая — без редкости).
 */
data class NotificationContent(
    val title: String,
    val body: String,
    val art: String = "token_star",
    val rarity: String = "",
)

/** Все локально известные типы уведомлений. */
val ALL_NOTIFICATION_KINDS: List<String> = listOf(
    "TASK_NEW", "TASK_UNCLAIMED", "TASK_TAKEN", "TASK_DEADLINE_24H", "TASK_DEADLINE_2H",
    "TASK_EXPIRED", "TASK_SUBMITTED", "TASK_APPROVED", "TASK_REVISION",
    "CHILD_JOINED", "CHEST_GRANTED", "GIFT_GRANTED", "COMEBACK",
    "WITHDRAWAL_REQUESTED", "LEVEL_UP", "CHILD_LEVEL_UP",
    "ACHIEVEMENT_EARNED", "BOSS_DEFEATED", "SET_COMPLETED",
    "STREAK_MILESTONE", "STREAK_AT_RISK", "REWARD_FULFILLED", "REWARD_DECLINED",
    "REDEMPTION_REQUESTED", "WITHDRAWAL_COMPLETED", "WITHDRAWAL_REJECTED",
)

/** Тексты уведомления по типу; для неизвестного типа — общий текст. */
fun notificationContent(kind: String, payload: NotificationPayload): NotificationContent = when (kind) {
    "ACHIEVEMENT_EARNED" ->
        NotificationContent("Новое достижение", "Загляни в альбом достижений", "token_medal")
    "SET_COMPLETED" ->
        NotificationContent("Сет собран", "Титул за него уже твой", "token_medal")
    "BOSS_DEFEATED" ->
        NotificationContent("Босс недели повержен", "Награда уже у тебя", "token_flame")
    "STREAK_MILESTONE" ->
        NotificationContent("${payload.days} ${dayWord(payload.days)} подряд", "Серия держится — так и продолжай", "token_flame")
    "STREAK_AT_RISK" ->
        NotificationContent("Серия под угрозой", streakRiskBody(payload.freezesLeft), "token_flame")
    "GIFT_GRANTED" ->
        NotificationContent("Тебе подарили кристаллы", "Подарок уже в кошельке", "crystal")
    "REDEMPTION_REQUESTED" ->
        NotificationContent("Просят награду", "Ребёнок отдал ${payload.priceCrystals} ${crystalWord(payload.priceCrystals)} — нужно решение", "crystal")
    "REWARD_FULFILLED" ->
        NotificationContent("Награда выдана", "Родитель подтвердил обмен", "token_star")
    "REWARD_DECLINED" ->
        NotificationContent(
            "С наградой не вышло",
            payload.comment.ifBlank { "Родитель отказал в обмене" },
            "token_star",
        )
    "WITHDRAWAL_COMPLETED" ->
        NotificationContent("Деньги переведены", "${roubles(payload.amountKopecks)} ушли по запросу", "token_medal")
    "WITHDRAWAL_REJECTED" ->
        NotificationContent(
            "Перевод отклонён",
            payload.comment.ifBlank { "Родитель отклонил запрос" },
            "token_medal",
        )
    "LEVEL_UP" ->
        NotificationContent("Уровень ${payload.level}", levelBody(payload), "xp_shield")
    "CHILD_LEVEL_UP" ->
        NotificationContent("Ребёнок вырос", "Теперь ${payload.level} уровень", "xp_shield")
    "TASK_NEW" ->
        NotificationContent("Новое задание", "Появился новый квест", "token_star")
    "TASK_TAKEN" ->
        NotificationContent("Задание взято", "Ребёнок взялся за квест", "token_star")
    "TASK_UNCLAIMED" ->
        NotificationContent("Задание ждёт", "Квест ещё не взят в работу", "token_star")
    "TASK_DEADLINE_24H" ->
        NotificationContent("До срока один день", "Пора продолжить задание", "token_star")
    "TASK_DEADLINE_2H" ->
        NotificationContent("До срока два часа", "Задание скоро нужно сдать", "token_star")
    "TASK_EXPIRED" ->
        NotificationContent("Срок задания прошёл", "Загляни и проверь, что с ним", "token_star")
    "TASK_SUBMITTED" ->
        NotificationContent("Задание сдано", "Результат ждёт проверки", "token_star")
    "TASK_APPROVED" ->
        NotificationContent("Задание принято", rewardLine(payload.xp, payload.crystals), "token_trophy")
    "TASK_REVISION" ->
        NotificationContent("Нужна доработка", "Открой задание и прочитай комментарий", "token_star")
    "COMEBACK" ->
        NotificationContent("Квесты ждут", "Загляни в КвестКарту — там есть чем заняться", "token_star")
    "CHILD_JOINED" ->
        NotificationContent("Ребёнок в семье", "Приглашение сработало, можно давать задания", "token_medal")
    "WITHDRAWAL_REQUESTED" ->
        NotificationContent("Запрос на вывод", "Нужно подтвердить перевод", "token_medal")
    "CHEST_GRANTED" ->
        NotificationContent(
            chestTitle(payload.rarity),
            "Открой его и забери награду",
            chestArt(payload.rarity),
            payload.rarity,
        )
    else -> NotificationContent("КвестКарта", "В приложении что-то произошло")
}

/**
 * Only positive amounts are shown. Example: xp=50, crystals=3 gives "+50 XP и +3 кристалла"; xp=0,
 * crystals=0 falls through to the fixed line.
 */
private fun rewardLine(xp: Int, crystals: Int): String = when {
    xp > 0 && crystals > 0 -> "+$xp XP и +$crystals ${crystalWord(crystals)}"
    xp > 0 -> "+$xp XP"
    crystals > 0 -> "+$crystals ${crystalWord(crystals)}"
    else -> "Награда уже начислена"
}

/**
 * Rank takes precedence, so the unlocked count appears only when rank is blank. Example: blank
 * rank with three unlocked items gives "Открылось нового: 3".
 */
private fun levelBody(payload: NotificationPayload): String = when {
    payload.rank.isNotBlank() -> "Теперь ты ${payload.rank}"
    payload.unlocked.isNotEmpty() -> "Открылось нового: ${payload.unlocked.size}"
    else -> "Так держать"
}

/**
 * Only whether any freeze remains matters; the count is not shown, and a count of zero takes the
 * second text.
 */
private fun streakRiskBody(freezesLeft: Int): String =
    if (freezesLeft > 0) "Сделай задание сегодня — или сгорит одна заморозка" else "Сделай задание сегодня, иначе серия оборвётся"

/**
 * Matches exact upper-case strings; COMMON, blank or any other value gets the generic title.
 */
private fun chestTitle(rarity: String): String = when (rarity) {
    "RARE" -> "Редкий сундук"
    "LEGENDARY" -> "Легендарный сундук!"
    "UNCOMMON" -> "Необычный сундук"
    else -> "Тебе достался сундук"
}

/** Ключ иллюстрации закрытого сундука; неизвестная редкость считается COMMON. */
private fun chestArt(rarity: String): String {
    // Only the four listed tiers pass, and the check is case-sensitive, so the key is always one
    // of four. Example: "RARE" gives chest_rare_closed, while "EPIC" or "rare" gives
    // chest_common_closed.
    val tier = if (rarity in listOf("COMMON", "UNCOMMON", "RARE", "LEGENDARY")) rarity else "COMMON"
    return "chest_${tier.lowercase()}_closed"
}

/**
 * Picks the Russian plural form of "crystal" from the count's last digits. Example: 21 gives
 * кристалл, 23 gives кристалла, 112 gives кристаллов.
 */
private fun crystalWord(count: Int): String {
    val mod100 = count % 100
    // Checked first because 11 to 14 end in 1 to 4 but still take кристаллов.
    if (mod100 in 11..14) return "кристаллов"
    return when (count % 10) {
        1 -> "кристалл"
        2, 3, 4 -> "кристалла"
        else -> "кристаллов"
    }
}

/**
 * Same plural rule, applied to days. Example: 1 gives день, 3 gives дня, 11 gives дней, 25 gives
 * дней.
 */
private fun dayWord(count: Int): String {
    val mod100 = count % 100
    if (mod100 in 11..14) return "дней"
    return when (count % 10) {
        1 -> "день"
        2, 3, 4 -> "дня"
        else -> "дней"
    }
}

/** Сумма в копейках как рубли со знаком ₽; копейки показываются, только если они есть. */
private fun roubles(kopecks: Long): String {
    // Integer division and remainder split roubles from kopecks. Example: 12345 gives "123,45 ₽",
    // and 1200 gives "12 ₽".
    val whole = kopecks / 100
    val fraction = kopecks % 100
    // padStart keeps kopecks two digits wide, so 1205 gives "12,05 ₽" rather than "12,5 ₽".
    return if (fraction == 0L) "$whole ₽" else "$whole,${fraction.toString().padStart(2, '0')} ₽"
}

/** Вес приоритета: сундук/уровень/ачивка/сборка сета сверху, рутина ниже. */
fun notificationWeight(kind: String, payload: NotificationPayload): Int = when (kind) {
    "CHEST_GRANTED" -> if (payload.rarity == "RARE" || payload.rarity == "LEGENDARY") 100 else 50
    "BOSS_DEFEATED" -> 80
    "LEVEL_UP" -> 90
    "STREAK_MILESTONE" -> 55
    "SET_COMPLETED" -> 60
    "ACHIEVEMENT_EARNED" -> 70
    "STREAK_AT_RISK" -> 35
    "REDEMPTION_REQUESTED", "REWARD_FULFILLED", "WITHDRAWAL_COMPLETED" -> 45
    "REWARD_DECLINED", "WITHDRAWAL_REJECTED" -> 45
    "GIFT_GRANTED" -> 40
    "TASK_APPROVED" -> 40
    else -> 10
}

/** `island-*` для мгновенного VFX; для остальных типов — пустая строка. */
fun notificationIsland(kind: String, payload: NotificationPayload): String = when {
    // Conditions are tried in order, and LEVEL_UP gets the level island whatever the payload
    // holds.
    kind == "LEVEL_UP" -> ISLAND_LEVEL
    kind == "GIFT_GRANTED" -> ISLAND_COINS
    // TASK_APPROVED gets the coins island only when crystals are positive; an XP-only approval
    // returns the empty string, as do all other kinds, CHILD_LEVEL_UP included.
    kind == "TASK_APPROVED" && payload.crystals > 0 -> ISLAND_COINS
    else -> ""
}
