package ru.dratador.app.ui.design

/** Плитка ленты рулетки сундука: id вещи и её название. */
data class ReelTile(val id: String, val name: String)
