package ru.dratador.app.auth

/**
 * Empty nextBefore is the default when no value is given.
 */
data class NotificationPage(
    val items: List<AppNotification> = emptyList(),
    val unread: Int = 0,
    val nextBefore: String = "",
) {
    /**
     * [first], a fresh first page, in place of this inbox's first page. Older pages loaded below it
     * stay, each row once and as [first] has it, under the oldest page's cursor. While nothing older
     * was loaded (no more rows than [first] holds, pages being of one size), [first] alone.
     */
    fun withFirstPage(first: NotificationPage): NotificationPage {
        if (items.size <= first.items.size) return first
        val fresh = first.items.map { it.id }.toSet()
        return first.copy(items = first.items + items.filter { it.id !in fresh }, nextBefore = nextBefore)
    }
}
