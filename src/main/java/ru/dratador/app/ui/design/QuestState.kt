package ru.dratador.app.ui.design

/** A quest status with its display label. */
enum class QuestState(val label: String) {
    AVAILABLE("Доступно"),
    TAKEN("В работе"),
    SUBMITTED("На проверке"),
    REWORK("На доработку"),
    DONE("Готово"),
    /**
     * Labels are the text shown to the user. UNKNOWN's empty label has to be handled wherever
     * labels are displayed.
     */
    QUEUED("Будет отправлено при подключении"),
    EXPIRED("Срок прошёл"),
    CANCELLED("Отменено"),

    /** Unmapped status; has an empty label. */
    UNKNOWN(""),
}
