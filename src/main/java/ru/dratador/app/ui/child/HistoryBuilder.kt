/*
 * Merges three server lists into one feed: approved tasks, every redemption whatever its status,
 * and only opened chests. Each becomes a HistoryEntry whose id is prefixed by its source, so task
 * 7 and chest 7 stay distinct. The result is stably sorted newest first, comparing timestamps as
 * plain strings.
 */
package ru.dratador.app.ui.child

import ru.dratador.app.auth.Chest
import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.auth.RemoteTask
import ru.dratador.app.auth.RewardRedemption
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.cosmeticName

// Всё, что ребёнок получил по порядку: выполненные задания, покупки,
// отказы и найденные сундуки. Время берём родное — как записал сервер.
fun buildHistory(
    tasks: List<RemoteTask>,
    redemptions: List<RewardRedemption>,
    chests: List<Chest>,
    items: List<Cosmetic>,
    money: (Long) -> String,
): List<HistoryEntry> = buildList {
    // Tasks in any other status are skipped. A blank approvedAt sends the entry to the untimed
    // tail.
    for (task in tasks.filter { it.status == "APPROVED" }) {
        add(
            HistoryEntry(
                id = "task:${task.id}",
                title = task.title,
                detail = buildList {
                    // Zero parts are dropped: xp 10 with reward 0 gives "+10 XP", and both zero
                    // gives an empty detail.
                    if (task.xp > 0) add("+${task.xp} XP")
                    if (task.rewardKopecks > 0) add(money(task.rewardKopecks))
                }.joinToString(" · "),
                at = task.approvedAt,
                icon = QuestIcons.approved,
            ),
        )
    }
    for (redemption in redemptions) {
        // Any status other than the two named ones is shown as awaiting the parent. For REJECTED,
        // a blank comment is filtered out so no dangling separator remains.
        val (detail, refused) = when (redemption.status) {
            "FULFILLED" -> "Выдано · ${redemption.priceCrystals} кристаллов" to false
            "REJECTED" -> listOf("Отклонено, кристаллы вернулись", redemption.comment)
                .filter { it.isNotBlank() }.joinToString(" · ") to true
            else -> "Родитель подтвердит · ${redemption.priceCrystals} кристаллов" to false
        }
        add(
            HistoryEntry(
                id = "redemption:${redemption.id}",
                title = redemption.title,
                detail = detail,
                at = redemption.decidedAt.ifBlank { redemption.requestedAt },
                icon = QuestIcons.reward,
                refused = refused,
            ),
        )
    }
    // Filtering on openedAt means chest entries always carry a time and never land in the untimed
    // tail.
    for (chest in chests.filter { it.openedAt.isNotBlank() }) {
        add(
            HistoryEntry(
                id = "chest:${chest.id}",
                title = "Сундук открыт",
                detail = if (chest.cosmeticId.isNotBlank()) {
                    cosmeticName(items, chest.cosmeticId)
                } else {
                    "+${chest.coinsInstead} кристаллов"
                },
                at = chest.openedAt,
                icon = QuestIcons.chest,
            ),
        )
    }
}.sortedWith(
    // Сначала то, что точно было по времени — новее вверху; без времени ушли в конец,
    // а среди них оставили порядок: задания, затем выдачи.
    compareBy<HistoryEntry> { it.at.isBlank() }
        .thenByDescending { it.at },
)
