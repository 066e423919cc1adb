/*
 * Holds a balance counted in kopecks plus withdrawal records, which default to none.
 */
package ru.dratador.app.auth

data class Wallet(
    val balanceKopecks: Long,
    val withdrawals: List<RemoteWithdrawal> = emptyList(),
)
