package ru.dratador.app.ui.parent

/** Один пункт «требует внимания» — строка родительского экрана. */
data class AttentionItem(val id: String, val title: String, val detail: String, val childName: String = "")
