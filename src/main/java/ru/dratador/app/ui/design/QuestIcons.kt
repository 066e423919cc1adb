package ru.dratador.app.ui.design

import ru.dratador.app.R

/** App icons, grouped by where they are used. */
object QuestIcons {
    // — Navigation
    val home = R.drawable.ic_house
    /**
     * Every val here should also be listed in all, under the same name as the val.
     */
    val quests = R.drawable.ic_list_todo
    val history = R.drawable.ic_scroll_text
    val profile = R.drawable.ic_user_round
    val withdraw = R.drawable.ic_hand_coins

    // — Motivation
    val reward = R.drawable.ic_star
    val streak = R.drawable.ic_flame
    val locked = R.drawable.ic_lock
    val forward = R.drawable.ic_chevron_right

    // — Proof & state
    val proof = R.drawable.ic_camera
    val done = R.drawable.ic_check
    val approved = R.drawable.ic_circle_check

    // — Chrome
    val achievement = R.drawable.ic_trophy
    /**
     * The order of all is not the order of declaration: bell and settings follow home there. Code
     * that relies on all's order sees that order.
     */
    val bell = R.drawable.ic_bell
    val settings = R.drawable.ic_settings

    // — Rewards
    val crystal = R.drawable.ic_gem
    val chest = R.drawable.ic_package

    // — Stat lines
    val statStudy = R.drawable.ic_book_open
    val statResponsibility = R.drawable.ic_shield
    val statSelf = R.drawable.ic_heart

    // — Trophies
    val medal = R.drawable.ic_medal
    /**
     * The "suit" achievement key maps to this icon.
     */
    val set = R.drawable.ic_shirt

    // — Parent dashboard
    val reviewQueue = R.drawable.ic_inbox
    val overdue = R.drawable.ic_clock_alert
    val deadline = R.drawable.ic_calendar_clock
    /**
     * withdrawal is a separate drawable from withdraw; the two are not interchangeable.
     */
    val withdrawal = R.drawable.ic_wallet_minimal
    val createQuest = R.drawable.ic_plus
    val rework = R.drawable.ic_rotate_ccw

    // Extra shared actions and signals.
    val assistant = R.drawable.ic_sparkles
    val more = R.drawable.ic_ellipsis_vertical

    /** Every icon in the set, paired with its name. */
    val all: List<Pair<String, Int>> = listOf(
        "home" to home,
        "bell" to bell,
        "settings" to settings,
        "quests" to quests,
        "history" to history,
        "profile" to profile,
        "withdraw" to withdraw,
        "reward" to reward,
        "streak" to streak,
        "locked" to locked,
        "forward" to forward,
        "proof" to proof,
        "done" to done,
        "approved" to approved,
        "achievement" to achievement,
        "reviewQueue" to reviewQueue,
        "overdue" to overdue,
        "deadline" to deadline,
        "withdrawal" to withdrawal,
        "createQuest" to createQuest,
        "rework" to rework,
        "assistant" to assistant,
        "more" to more,
        "crystal" to crystal,
        "chest" to chest,
        "statStudy" to statStudy,
        "statResponsibility" to statResponsibility,
        "statSelf" to statSelf,
        "medal" to medal,
        "set" to set,
    )

    /** Achievement icon key → icon. */
    fun achievement(name: String): Int = when (name) {
        "star" -> reward
        "flame" -> streak
        "medal" -> medal
        "suit" -> set
        "book" -> statStudy
        "shield" -> statResponsibility
        "heart" -> statSelf
        "clock" -> deadline
        "home" -> home
        "box" -> chest
        else -> achievement
    }

    /** Painted token art for the achievement's icon, or null when it has none. */
    fun achievementArt(name: String): String? = when (achievement(name)) {
        // Any name the achievement mapping doesn't know, including an empty one, resolves to
        // achievement and so gets the trophy art, not null.
        reward -> "token_star"
        streak -> "token_flame"
        medal -> "token_medal"
        achievement -> "token_trophy"
        else -> null
    }
}
