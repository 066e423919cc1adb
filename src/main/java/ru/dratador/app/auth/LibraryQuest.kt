/*
 * Quest record; only id and title are required, the rest have defaults.
 */
package ru.dratador.app.auth

data class LibraryQuest(
    val id: String,
    val title: String,
    val description: String = "",
    val category: String = "HOME",
    val difficulty: String = "easy",
    val xp: Int = 0,
)
