package ru.dratador.app.ui.child

/** Магазин: вкладки внутри одного экрана. */
enum class ShopTab(val label: String) {
    /**
     * Each label is the shown tab title; declaration order fixes ordinals.
     */
    CHESTS("Сундуки"), REWARDS("Награды"), COSMETICS("Косметика"),
}
