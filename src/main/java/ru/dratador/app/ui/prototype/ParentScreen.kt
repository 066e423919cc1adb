package ru.dratador.app.ui.prototype

/** Screens of the parent side. */
enum class ParentScreen { DASHBOARD, TASKS, WIZARD, SETTINGS, REWARDS, FAMILY }
