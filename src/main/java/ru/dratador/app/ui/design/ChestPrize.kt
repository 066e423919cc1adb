package ru.dratador.app.ui.design

/** Приз из сундука: вещь (её id и название) или кристаллы. */
sealed interface ChestPrize {
    /**
     * id and name are stored exactly as given; this type does not check them.
     */
    data class Item(val id: String, val name: String) : ChestPrize

    /**
     * The type puts no bound on amount, so zero or negative crystal counts are accepted.
     */
    data class Coins(val amount: Int) : ChestPrize
}
