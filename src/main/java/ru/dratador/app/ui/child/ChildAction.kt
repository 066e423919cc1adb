package ru.dratador.app.ui.child

/**
 * Actions the child UI can trigger.
 */
sealed interface ChildAction {
    /** Navigation to the destination with the given [id]. */
    data class Navigate(val id: String) : ChildAction
    /** Opens the info sheet of the given [kind]; [arg] defaults to empty. */
    data class OpenInfo(val kind: InfoSheetKind, val arg: String = "") : ChildAction
    /**
     * Closes the open info sheet. Being a data object, it has one instance and carries no id or
     * kind, so it applies to whatever sheet is showing, and every CloseInfo compares equal to
     * every other. Unlike OpenInfo, it never needs an empty default argument, and repeated closes
     * are indistinguishable from a single close.
     */
    data object CloseInfo : ChildAction
    /** Opens the quest with the given [id]. */
    data class OpenQuest(val id: String) : ChildAction
    /** Take the task with the given [id]. */
    data class TakeTask(val id: String) : ChildAction
    /** Decline the task with the given [id]. */
    data class DeclineTask(val id: String) : ChildAction
    /** Submit the task with the given [id]. */
    data class SubmitTask(val id: String) : ChildAction
    /** Take a quest out of the library. */
    data class TakeLibraryQuest(val id: String) : ChildAction
    /** Opens the library quest with the given [id]. */
    data class OpenLibraryQuest(val id: String) : ChildAction
    /** Repair the streak for a missed [date]. */
    data class RepairStreak(val date: String) : ChildAction
    /** Equip the cosmetic with the given [id]. */
    data class EquipCosmetic(val id: String) : ChildAction
    /** Purchase the cosmetic with the given [id]. */
    data class PurchaseCosmetic(val id: String) : ChildAction
    /** Opens the avatar wardrobe. */
    data object OpenWardrobe : ChildAction
    /** Buy one chest. */
    data object BuyChest : ChildAction
    /** Open an owned chest. */
    data class OpenChest(val id: String) : ChildAction
    /** Account sign-out. */
    data object Logout : ChildAction
    /** Request a withdrawal. */
    data object RequestWithdrawal : ChildAction
    /** Redeem the reward with the given [id]. */
    data class RedeemReward(val id: String) : ChildAction
}
