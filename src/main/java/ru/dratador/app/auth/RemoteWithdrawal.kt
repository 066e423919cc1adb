/*
 * Immutable withdrawal record; amount is held as a Long in kopecks.
 */
package ru.dratador.app.auth

data class RemoteWithdrawal(
    val id: String,
    val amountKopecks: Long,
    val status: String,
    val comment: String,
    val requestedAt: String = ""
)
