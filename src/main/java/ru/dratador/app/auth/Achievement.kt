/*
 * Describes an achievement and its progress toward a target; defaults make a visible, general,
 * zero-progress entry.
 */
package ru.dratador.app.auth

data class Achievement(
    val id: String,
    val title: String,
    val description: String = "",
    val category: String = "GENERAL",
    val icon: String = "",
    val target: Int = 0,
    val progress: Int = 0,
    val hidden: Boolean = false,
    val unlockedAt: String = ""
)
