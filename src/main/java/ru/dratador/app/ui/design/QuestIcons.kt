package ru.dratador.app.ui.design

import ru.dratador.app.R

/** App icons, grouped by where they are used. */
object QuestIcons {
    // — Navigation
    val Home = R.drawable.ic_house
    /**
     * Every val here should also be listed in all, under the same name as the val.
     */
    val Quests = R.drawable.ic_list_todo
    val History = R.drawable.ic_scroll_text
    val Profile = R.drawable.ic_user_round
    val Withdraw = R.drawable.ic_hand_coins

    // — Motivation
    val Reward = R.drawable.ic_star
    val Streak = R.drawable.ic_flame
    val Locked = R.drawable.ic_lock
    val Forward = R.drawable.ic_chevron_right

    // — Proof & state
    val Proof = R.drawable.ic_camera
    val Done = R.drawable.ic_check
    val Approved = R.drawable.ic_circle_check

    // — Chrome
    val Achievement = R.drawable.ic_trophy
    /**
     * The order of all is not the order of declaration: Bell and Settings follow Home there. Code
     * that relies on all's order sees that order.
     */
    val Bell = R.drawable.ic_bell
    val Settings = R.drawable.ic_settings

    // — Rewards
    val Crystal = R.drawable.ic_gem
    val Chest = R.drawable.ic_package

    // — Stat lines
    val StatStudy = R.drawable.ic_book_open
    val StatResponsibility = R.drawable.ic_shield
    val StatSelf = R.drawable.ic_heart

    // — Trophies
    val Medal = R.drawable.ic_medal
    /**
     * The "suit" achievement key maps to this icon.
     */
    val Set = R.drawable.ic_shirt

    // — Parent dashboard
    val ReviewQueue = R.drawable.ic_inbox
    val Overdue = R.drawable.ic_clock_alert
    val Deadline = R.drawable.ic_calendar_clock
    /**
     * Withdrawal is a separate drawable from Withdraw; the two are not interchangeable.
     */
    val Withdrawal = R.drawable.ic_wallet_minimal
    val CreateQuest = R.drawable.ic_plus
    val Rework = R.drawable.ic_rotate_ccw

    // Extra shared actions and signals.
    val Assistant = R.drawable.ic_sparkles
    val More = R.drawable.ic_ellipsis_vertical

    /** Every icon in the set, paired with its name. */
    val all: List<Pair<String, Int>> = listOf(
        "Home" to Home,
        "Bell" to Bell,
        "Settings" to Settings,
        "Quests" to Quests,
        "History" to History,
        "Profile" to Profile,
        "Withdraw" to Withdraw,
        "Reward" to Reward,
        "Streak" to Streak,
        "Locked" to Locked,
        "Forward" to Forward,
        "Proof" to Proof,
        "Done" to Done,
        "Approved" to Approved,
        "Achievement" to Achievement,
        "ReviewQueue" to ReviewQueue,
        "Overdue" to Overdue,
        "Deadline" to Deadline,
        "Withdrawal" to Withdrawal,
        "CreateQuest" to CreateQuest,
        "Rework" to Rework,
        "Assistant" to Assistant,
        "More" to More,
        "Crystal" to Crystal,
        "Chest" to Chest,
        "StatStudy" to StatStudy,
        "StatResponsibility" to StatResponsibility,
        "StatSelf" to StatSelf,
        "Medal" to Medal,
        "Set" to Set,
    )

    /** Achievement icon key → icon. */
    fun achievement(name: String): Int = when (name) {
        "star" -> Reward
        "flame" -> Streak
        "medal" -> Medal
        "suit" -> Set
        "book" -> StatStudy
        "shield" -> StatResponsibility
        "heart" -> StatSelf
        "clock" -> Deadline
        "home" -> Home
        "box" -> Chest
        else -> Achievement
    }

    /** Painted token art for the achievement's icon, or null when it has none. */
    fun achievementArt(name: String): String? = when (achievement(name)) {
        // Any name the achievement mapping doesn't know, including an empty one, resolves to
        // Achievement and so gets the trophy art, not null.
        Reward -> "token_star"
        Streak -> "token_flame"
        Medal -> "token_medal"
        Achievement -> "token_trophy"
        else -> null
    }
}
