/*
 * Holds a fixed catalogue of card designs and resolves a stored design id to one of them. The list
 * order matters because its first entry is the fallback, and the lookup map is built once from
 * that list. Callers get a usable style for any string, so they never receive null.
 */
package ru.dratador.app.ui.design

import androidx.compose.ui.graphics.Color

/** Каталог дизайнов банковских карт; ключ — идентификатор. */
object BankCards {
    /**
     * Keep the starter design first, because styleOf returns all.first() for any id that is
     * unknown or empty. Each id is also the lookup key in byId.
     */
    val all: List<BankCardStyle> = listOf(
        BankCardStyle("card_01", "Стартовая", QuestTokens.starterCardGradient),
        BankCardStyle("card_02", "Мятная", listOf(Color(0xFF0F6B5C), Color(0xFF11333A), Color(0xFF1E8F7A))),
        BankCardStyle("card_03", "Закат", listOf(Color(0xFFB4325F), Color(0xFF5A1B4A), Color(0xFFE0703A))),
        BankCardStyle("card_04", "Хвойная", listOf(Color(0xFF1B4B2E), Color(0xFF102A22), Color(0xFF3C7A4A))),
        BankCardStyle("card_05", "Гранит", listOf(Color(0xFF3A3F4B), Color(0xFF1C1F26), Color(0xFF5C6472))),
        BankCardStyle("card_06", "Сирень", listOf(Color(0xFF6A3FB5), Color(0xFF2E1B52), Color(0xFF9B6BD6))),
        BankCardStyle("card_07", "Золото", listOf(Color(0xFF8A6111), Color(0xFF3D2A08), Color(0xFFD2A03C))),
        BankCardStyle("card_08", "Полярная", listOf(Color(0xFF12586E), Color(0xFF0B2733), Color(0xFF39A8B8))),
        BankCardStyle("card_09", "Лунная", listOf(Color(0xFF2A2040), Color(0xFF120C1C), Color(0xFF6E6A8A))),
    )

    /**
     * associateBy keeps the last entry when ids repeat, so a duplicated id would silently shadow
     * the earlier design.
     */
    private val byId: Map<String, BankCardStyle> = all.associateBy { it.id }

    /** Дизайн карты по идентификатору; неизвестный/пустой → стартовый. */
    fun styleOf(id: String): BankCardStyle = byId[id] ?: all.first()
}
