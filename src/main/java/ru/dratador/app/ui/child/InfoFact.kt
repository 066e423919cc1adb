/*
 * Holds one labelled value with its art name; rarity may be omitted.
 */
package ru.dratador.app.ui.child

data class InfoFact(val artName: String, val label: String, val value: String, val rarity: String = "")
