/*
 * Declares every call the app makes to the server for tasks, withdrawals, progress, cosmetics,
 * chests, quests, rewards, notifications and family settings. Each method is a plain,
 * non-suspending call that returns the server's reply as a value, or nothing for pure deletions
 * and read marks. The calls that change a task, a withdrawal, a library quest or reward media also
 * carry an idempotency key from the caller.
 */
package ru.dratador.app.auth

/**
 * The family's tasks, wallet, progress, rewards and notifications. Like [PushClient], the server
 * and access token are passed on every call.
 */
interface TaskClient {
    fun tasks(baseUrl: String, accessToken: String): List<RemoteTask>
    fun wallet(baseUrl: String, accessToken: String): Wallet
    fun familySettings(baseUrl: String, accessToken: String): FamilySettings
    fun updateFamilySettings(baseUrl: String, accessToken: String, settings: FamilySettings): FamilySettings
    fun deleteChild(baseUrl: String, accessToken: String, childId: String)
    /**
     * The confirmation text is sent with the request as a second check beyond the access token;
     * deleting a child needs only its id.
     */
    fun deleteFamily(baseUrl: String, accessToken: String, confirmation: String)
    fun notifications(baseUrl: String, accessToken: String): List<AppNotification>
    /**
     * Older notifications come in pages: before marks where a page ends and limit caps how many it
     * holds.
     */
    fun notificationHistory(baseUrl: String, accessToken: String, before: String, limit: Int): NotificationPage
    fun markNotificationsRead(baseUrl: String, accessToken: String, ids: List<String>, all: Boolean)
    fun children(baseUrl: String, accessToken: String): List<FamilyChild>
    fun markNotificationsSeen(baseUrl: String, accessToken: String, ids: List<String>)
    /**
     * The caller supplies each idempotencyKey; queued actions and queued media rows each store
     * one, so every retry of one action can send the same key again.
     */
    fun createTask(baseUrl: String, accessToken: String, draft: TaskDraftRequest, idempotencyKey: String): RemoteTask
    fun acceptTask(baseUrl: String, accessToken: String, id: String, idempotencyKey: String): RemoteTask
    fun submitTask(baseUrl: String, accessToken: String, id: String, comment: String, idempotencyKey: String): RemoteTask
    fun approveTask(baseUrl: String, accessToken: String, id: String, idempotencyKey: String): RemoteTask
    fun reviseTask(baseUrl: String, accessToken: String, id: String, comment: String, idempotencyKey: String): RemoteTask
    fun declineTask(baseUrl: String, accessToken: String, id: String, comment: String, idempotencyKey: String): RemoteTask
    fun cancelTask(baseUrl: String, accessToken: String, id: String, comment: String, idempotencyKey: String): RemoteTask
    /**
     * deadlineAt is passed as text, the same form the cached task keeps in its deadlineAt column.
     */
    fun extendTask(baseUrl: String, accessToken: String, id: String, deadlineAt: String, idempotencyKey: String): RemoteTask
    /**
     * Money is counted in whole kopecks as a Long, the same unit as the cached wallet balance and
     * task rewards.
     */
    fun requestWithdrawal(baseUrl: String, accessToken: String, amountKopecks: Long, idempotencyKey: String): RemoteWithdrawal
    fun completeWithdrawal(baseUrl: String, accessToken: String, id: String, idempotencyKey: String): RemoteWithdrawal
    fun rejectWithdrawal(baseUrl: String, accessToken: String, id: String, comment: String, idempotencyKey: String): RemoteWithdrawal
    fun progress(baseUrl: String, accessToken: String): Progress
    /**
     * date names the day to repair; the cached progress keeps such a day in its repairableDate
     * column.
     */
    fun repairStreak(baseUrl: String, accessToken: String, date: String): Progress
    fun collection(baseUrl: String, accessToken: String): RemoteCollection
    fun purchaseCosmetic(baseUrl: String, accessToken: String, id: String): RemoteCollection
    fun setLook(baseUrl: String, accessToken: String, look: RemoteLook): RemoteLook
    fun giftChild(baseUrl: String, accessToken: String, childId: String, kind: String, message: String): Chest
    fun chests(baseUrl: String, accessToken: String): List<Chest>
    fun openChest(baseUrl: String, accessToken: String, id: String): Chest
    fun achievements(baseUrl: String, accessToken: String): List<Achievement>
    fun starterPack(baseUrl: String, accessToken: String): List<LibraryQuest>
    /**
     * Switches on the chosen starter quests for one child and returns a list of tasks in reply.
     */
    fun enableStarterPack(baseUrl: String, accessToken: String, ids: List<String>, childId: String): List<RemoteTask>
    fun boss(baseUrl: String, accessToken: String): Boss
    fun library(baseUrl: String, accessToken: String): List<LibraryQuest>
    fun takeLibraryQuest(baseUrl: String, accessToken: String, id: String, idempotencyKey: String): RemoteTask
    fun buyChest(baseUrl: String, accessToken: String): Chest
    fun setLibraryEnabled(baseUrl: String, accessToken: String, enabled: Boolean): Boolean
    fun rewards(baseUrl: String, accessToken: String): List<FamilyReward>
    fun saveReward(baseUrl: String, accessToken: String, id: String, draft: RewardDraft): FamilyReward
    fun redeemReward(baseUrl: String, accessToken: String, id: String): RewardRedemption
    fun redemptions(baseUrl: String, accessToken: String): List<RewardRedemption>
    /**
     * fulfil chooses between fulfilling and declining the redemption; the comment is sent in
     * either case.
     */
    fun decideRedemption(baseUrl: String, accessToken: String, id: String, fulfil: Boolean, comment: String): RewardRedemption
    /**
     * Takes the content type, the size in bytes and a caller's key, like the media draft the
     * upload worker sends for task media.
     */
    fun createRewardMedia(baseUrl: String, accessToken: String, rewardId: String, contentType: String, sizeBytes: Long, idempotencyKey: String): RemoteMedia
}
