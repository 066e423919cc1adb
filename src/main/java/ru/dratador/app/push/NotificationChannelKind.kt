/*
 * Defines three channels, each carrying an id string plus a title and a description; the enum
 * holds data only.
 */
package ru.dratador.app.push

enum class NotificationChannelKind(val id: String, val title: String, val description: String) {
    REWARDS("quest_rewards_v1", "Награды и достижения", "Сундуки, уровни, достижения и серии"),
    TASKS("quest_tasks_v1", "Задания и сроки", "Новые задания, проверки и напоминания о сроке"),
    FAMILY("quest_family_v1", "Семья и деньги", "Запросы на вывод, награды семейного магазина"),
}
