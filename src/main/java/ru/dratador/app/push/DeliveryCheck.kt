package ru.dratador.app.push

/**
 * One thing to state about a [DeliveryBlock]: its wording and the status it
 * contributes to the badge.
 */
internal data class DeliveryCheck(
    val block: DeliveryBlock,
    val title: String,
    val consequence: String,
    val instruction: String,
    val status: DeliveryStatus,
    /** The system screen that can remove this one block. */
    val setting: DeliverySetting?,
)
