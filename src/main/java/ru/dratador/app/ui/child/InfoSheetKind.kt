/*
 * Lists the five kinds of sheet an InfoSheetModel can be tagged with.
 */
package ru.dratador.app.ui.child

enum class InfoSheetKind { CRYSTALS, LEVEL, STREAK, BOSS, CHEST }
