/*
 * Bundles one info sheet's kind, art, title, subtitle, slot, InfoFact entries, notes and chips.
 */
package ru.dratador.app.ui.child

data class InfoSheetModel(
  val kind: InfoSheetKind,
  val artName: String,
  val title: String,
  val subtitle: String,
  val slot: InfoSlot,
  val facts: List<InfoFact>,
  val notes: List<String>,
  val chips: List<InfoChip>,
)
