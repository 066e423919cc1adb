package ru.dratador.app.ui.design

import androidx.compose.ui.graphics.Color

/** The four rarity tiers, lowest to highest, with their odds in percent. The odds sum to 100. */
object Rarities {
    /**
     * The order must stay lowest to highest, because from() drops tiers by index and headline()
     * takes the last one. Percents must stay positive.
     */
    val all = listOf(
        Rarity("COMMON", "Обычный", frame = Color(0xFF7C8794), percent = 55),
        Rarity("UNCOMMON", "Необычный", frame = Color(0xFF2E9E6B), percent = 30),
        Rarity("RARE", "Редкий", frame = Color(0xFF3B7DD8), percent = 12),
        Rarity("LEGENDARY", "Легендарный", frame = Color(0xFFD9A227), percent = 3),
    )

    private val byId = all.associateBy { it.id }
    /**
     * An unknown id falls back to COMMON.
     */
    fun of(id: String): Rarity = byId[id] ?: all.first()

    /**
     * The odds of the tiers *at or above* [floor], renormalized to sum to 100, e.g. floor
     * RARE gives 80% Редкий / 20% Легендарный. An unknown floor counts as the lowest tier.
     * Each tier is `Math.round` of its share.
     */
    fun from(floor: String): List<Pair<Rarity, Int>> {
        // An unknown floor gives -1 here, which is clamped to 0 and keeps all tiers.
        val start = all.indexOfFirst { it.id == floor }.coerceAtLeast(0)
        val kept = all.drop(start)
        val total = kept.sumOf { it.percent }
        // Rounding can break the sum of 100. With floor UNCOMMON, the total is 45 and the shares
        // round to 67, 27 and 7, giving 101.
        return kept.map { it to Math.round(it.percent * 100f / total) }
    }

    /** Odds from the lowest kept tier upward, e.g. "обычный 55%, необычный 30%, …". */
    fun oddsLine(floor: String = "COMMON"): String =
        from(floor).joinToString(", ") { (rarity, p) -> "${rarity.displayName.lowercase()} $p%" }

    /** The highest tier and its share at [floor], e.g. "Легендарный — 20%". */
    fun headline(floor: String): String {
        // This is always LEGENDARY, because it is the last kept tier.
        val (rarity, percent) = from(floor).last()
        return "${rarity.displayName} — $percent%"
    }
}
