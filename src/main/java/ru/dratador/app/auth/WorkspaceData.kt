/*
 * Bundles the data a workspace draws on: tasks and a wallet must be supplied, while every other
 * section defaults to an empty collection or a freshly built object, and offline defaults to
 * false.
 */
package ru.dratador.app.auth

data class WorkspaceData(
    val tasks: List<RemoteTask>,
    val wallet: Wallet,
    val progress: Progress = Progress(),
    val collection: RemoteCollection = RemoteCollection(),
    val offline: Boolean = false,
    val pendingTaskIds: Set<String> = emptySet(),
    val chests: List<Chest> = emptyList(),
    val achievements: List<Achievement> = emptyList(),
    val library: List<LibraryQuest> = emptyList(),
    val boss: Boss = Boss(),
    val rewards: List<FamilyReward> = emptyList(),
    val redemptions: List<RewardRedemption> = emptyList(),
    val children: List<FamilyChild> = emptyList(),
)
