/*
 * Lists the weekly boss faces and picks one deterministically from a week-start string. The same
 * string always maps to the same face, and adding or reordering faces changes which face each week
 * gets.
 */
package ru.dratador.app.ui.design

import androidx.compose.ui.graphics.Color

object BossFaces {
    val all = listOf(
        BossFace(
            "dust", "Пыледув",
            body = Color(0xFF6B7BA8), accent = Color(0xFFB9C6E8),
            lore = "Живёт под кроватью и раздувает пыль по углам. Боится веника и открытой форточки.",
        ),
        BossFace(
            "clutter", "Барахлюк",
            body = Color(0xFFC07A3E), accent = Color(0xFFF0C48C),
            lore = "Собирает всё, что бросили на пол, и складывает себе на спину. Тает, когда вещи лежат по местам.",
        ),
        BossFace(
            "sloth", "Ленивец",
            body = Color(0xFF4F8C6E), accent = Color(0xFFA8DCC2),
            lore = "Уговаривает отложить дело на потом и сам засыпает на полуслове. Просыпается от первого сделанного задания.",
        ),
        BossFace(
            "noise", "Шумозавр",
            body = Color(0xFF8B5AA6), accent = Color(0xFFD6B4E8),
            lore = "Гремит посудой и топает в коридоре. Затихает, когда в доме появляется порядок.",
        ),
    )

    /**
     * Лицо недели по [weekStart]: цифры строки, взятые как одно число, а если это не
     * число — сумма кодов символов. Пустая строка → первое лицо.
     */
    fun forWeek(weekStart: String): BossFace {
        if (weekStart.isEmpty()) return all.first()
        // For example, "a1b2" keeps only "12", giving key 12 and index 12 % 4 = 0, which is the
        // first face.
        val digits = weekStart.filter { it.isDigit() }
        // If no digits remain, or the digit run is too long for a Long, toLongOrNull returns null
        // and the sum of character codes is used instead. For example, "ab" gives 97 + 98 = 195,
        // and 195 % 4 = 3 selects the fourth face.
        val key = digits.toLongOrNull() ?: weekStart.sumOf { it.code }.toLong()
        val idx = (key % all.size).toInt()
        // Kotlin's % keeps the sign of the dividend, so adding the size and taking the remainder
        // again keeps the index between 0 and size − 1.
        return all[(idx + all.size) % all.size]
    }
}
