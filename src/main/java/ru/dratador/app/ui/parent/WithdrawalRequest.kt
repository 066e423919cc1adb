/*
 * A withdrawal request: its id, amount and requested value, all kept as strings.
 */
package ru.dratador.app.ui.parent

data class WithdrawalRequest(val id: String, val amount: String, val requested: String)
