/*
 * Display-ready state of the parent dashboard; childName is empty unless exactly one child is
 * known, while children lists all names.
 */
package ru.dratador.app.ui.parent

data class ParentDashboardModel(
    val childName: String,
    val children: List<String> = emptyList(),
    val childBalance: String,
    val review: List<ReviewItem>,
    val overdue: List<AttentionItem>,
    val unclaimed: List<AttentionItem>,
    val deadlines: List<AttentionItem>,
    val withdrawals: List<WithdrawalRequest>,
    val weekly: WeeklyProgress,
)
