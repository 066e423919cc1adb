/*
 * Holds one row of art, text and amount, all as strings.
 */
package ru.dratador.app.ui.child

data class InfoRow(val art: String, val text: String, val amount: String)
