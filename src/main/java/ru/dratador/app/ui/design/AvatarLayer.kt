package ru.dratador.app.ui.design

/**
 * Слои композиции аватара.
 *
 * [order] задаёт порядок слоёв, [optional] — может ли слой отсутствовать.
 */
enum class AvatarLayer(val order: Int, val categoryName: String, val optional: Boolean = false) {
    /**
     * The gaps between order values leave room to insert a layer between existing ones without
     * renumbering; two layers must not share an order value.
     */
    BODY(0, "Внешность"),
    SHOES(5, "Обувь"),
    CLOTHES(10, "Одежда"),
    HAIR(20, "Причёска"),
    HEADWEAR(25, "Головные уборы", optional = true),
    ACCESSORY(30, "Аксессуары", optional = true),
    EMOTION(40, "Эмоции")
}
