/*
 * Display data for one quest card; optional texts default empty, category to HOME.
 */
package ru.dratador.app.ui.design

data class QuestCardModel(
    val id: String,
    val title: String,
    val reward: String,
    val state: QuestState,
    val note: String = "",
    val deadline: String = "",
    val overdue: Boolean = false,
    val proof: String = "",
    val category: String = "HOME",
)
