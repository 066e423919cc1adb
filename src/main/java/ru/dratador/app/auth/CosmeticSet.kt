/*
 * Groups item strings under a titled set, empty and not completed by default.
 */
package ru.dratador.app.auth

data class CosmeticSet(
    val id: String,
    val title: String,
    val items: List<String> = emptyList(),
    val completed: Boolean = false
)
