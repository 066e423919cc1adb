/*
 * Bundles every authentication, task, withdrawal, family, reward, chest and notification operation
 * into one value of function fields, so whoever builds it supplies the real work and whoever
 * receives it only calls fields. Most operations are asynchronous in the same shape: their inputs
 * come first, and a final callback receives a Kotlin Result holding either the returned entity or
 * a failure. The remaining fields are plain triggers or getters with no callback.
 * `collectNotifications` differs from the others: it takes a Boolean supplier, a consumer invoked
 * per notification, and a completion callback.
 */
package ru.dratador.app

import java.io.InputStream
import ru.dratador.app.auth.AppNotification
import ru.dratador.app.auth.Chest
import ru.dratador.app.auth.FamilyReward
import ru.dratador.app.auth.FamilySettings
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.LibraryQuest
import ru.dratador.app.auth.NotificationPage
import ru.dratador.app.auth.Progress
import ru.dratador.app.auth.RemoteCollection
import ru.dratador.app.auth.RemoteLook
import ru.dratador.app.auth.RemoteMedia
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.RemoteWithdrawal
import ru.dratador.app.auth.RewardDraft
import ru.dratador.app.auth.RewardRedemption
import ru.dratador.app.auth.TaskDraftRequest
import ru.dratador.app.auth.WorkspaceData

/**
 * Every field has a default, so an instance can be built with only the operations a screen needs,
 * and `copy` can swap single ones. The defaults behave in two ways. Six of them invoke their
 * callback at once: `createInvite` with null, `loadTaskMedia` with an empty list,
 * `loadNotificationHistory` with a fresh `NotificationPage`, and the three mark-notification calls
 * with a successful Unit. Every other default with a callback never calls it, so a caller that
 * waits on one of those defaults gets no result. Equality of this data class compares function
 * references.
 */
data class AuthActions(
    val restore: () -> Unit = {},
    val retry: () -> Unit = {},
    val logout: () -> Unit = {},
    val registerParent: (String, String, String, String, String, String) -> Unit = { _, _, _, _, _, _ -> },
    val loginParent: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    val joinChild: (String, String, String, String, String) -> Unit = { _, _, _, _, _ -> },
    val loginChild: (String, String, String, String, String) -> Unit = { _, _, _, _, _ -> },
    val createInvite: (String, (Invite?) -> Unit) -> Unit = { _, callback -> callback(null) },
    val loadWorkspace: ((Result<WorkspaceData>) -> Unit) -> Unit = {},
    val createTask: (TaskDraftRequest, (Result<RemoteTask>) -> Unit) -> Unit = { _, _ -> },
    val acceptTask: (String, (Result<RemoteTask>) -> Unit) -> Unit = { _, _ -> },
    val submitTask: (String, String, (Result<RemoteTask>) -> Unit) -> Unit = { _, _, _ -> },
    val approveTask: (String, (Result<RemoteTask>) -> Unit) -> Unit = { _, _ -> },
    val reviseTask: (String, String, (Result<RemoteTask>) -> Unit) -> Unit = { _, _, _ -> },
    val declineTask: (String, String, (Result<RemoteTask>) -> Unit) -> Unit = { _, _, _ -> },
    val cancelTask: (String, String, (Result<RemoteTask>) -> Unit) -> Unit = { _, _, _ -> },
    val extendTask: (String, String, (Result<RemoteTask>) -> Unit) -> Unit = { _, _, _ -> },
    val requestWithdrawal: (Long, (Result<RemoteWithdrawal>) -> Unit) -> Unit = { _, _ -> },
    val completeWithdrawal: (String, (Result<RemoteWithdrawal>) -> Unit) -> Unit = { _, _ -> },
    val rejectWithdrawal: (String, String, (Result<RemoteWithdrawal>) -> Unit) -> Unit = { _, _, _ -> },
    val loadFamilySettings: ((Result<FamilySettings>) -> Unit) -> Unit = {},
    val updateFamilySettings: (FamilySettings, (Result<FamilySettings>) -> Unit) -> Unit = { _, _ -> },
    val deleteChild: (String, (Result<Unit>) -> Unit) -> Unit = { _, _ -> },
    val deleteFamily: (String, (Result<Unit>) -> Unit) -> Unit = { _, _ -> },
    val submitTaskWithMedia: (String, String, List<String>, (Result<RemoteTask>) -> Unit) -> Unit = { _, _, _, _ -> },
    val loadTaskMedia: (String, (Result<List<RemoteMedia>>) -> Unit) -> Unit = { _, callback -> callback(Result.success(emptyList())) },
    val repairStreak: (String, (Result<Progress>) -> Unit) -> Unit = { _, _ -> },
    val setLook: (RemoteLook, (Result<RemoteLook>) -> Unit) -> Unit = { _, _ -> },
    val knownChildFamilyId: () -> String = { "" },
    val abandonSession: () -> Unit = {},
    val openChest: (String, (Result<Chest>) -> Unit) -> Unit = { _, _ -> },
    val giftChild: (String, String, String, (Result<Chest>) -> Unit) -> Unit = { _, _, _, _ -> },
    val takeLibraryQuest: (String, (Result<RemoteTask>) -> Unit) -> Unit = { _, _ -> },
    val loadStarterPack: ((Result<List<LibraryQuest>>) -> Unit) -> Unit = {},
    val enableStarterPack: (List<String>, String, (Result<List<RemoteTask>>) -> Unit) -> Unit = { _, _, _ -> },
    val buyChest: ((Result<Chest>) -> Unit) -> Unit = {},
    val purchaseCosmetic: (String, (Result<RemoteCollection>) -> Unit) -> Unit = { _, _ -> },
    val setLibraryEnabled: (Boolean, (Result<Boolean>) -> Unit) -> Unit = { _, _ -> },
    val saveReward: (String, RewardDraft, (Result<FamilyReward>) -> Unit) -> Unit = { _, _, _ -> },
    val redeemReward: (String, (Result<RewardRedemption>) -> Unit) -> Unit = { _, _ -> },
    val decideRedemption: (String, Boolean, String, (Result<RewardRedemption>) -> Unit) -> Unit = { _, _, _, _ -> },
    val uploadRewardPhoto: (String, String, Long, () -> InputStream, (Result<RemoteMedia>) -> Unit) -> Unit = { _, _, _, _, _ -> },
    // Bell — notifications round-trips.
    val loadNotifications: ((Result<List<AppNotification>>) -> Unit) -> Unit = {},
    val markNotificationsSeen: (List<String>, (Result<Unit>) -> Unit) -> Unit = { _, c -> c(Result.success(Unit)) },
    val markNotificationsRead: (List<String>, (Result<Unit>) -> Unit) -> Unit = { _, c -> c(Result.success(Unit)) },
    val loadNotificationHistory: (String, (Result<NotificationPage>) -> Unit) -> Unit = { _, c -> c(Result.success(NotificationPage())) },
    val markAllNotificationsRead: ((Result<Unit>) -> Unit) -> Unit = { c -> c(Result.success(Unit)) },
    val collectNotifications: (() -> Boolean, (AppNotification) -> Unit, () -> Unit) -> Unit = { _, _, _ -> },
)
