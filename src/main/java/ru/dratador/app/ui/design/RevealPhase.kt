package ru.dratador.app.ui.design

/** Phases of the reward reveal. */
enum class RevealPhase {
    /**
     * Ordinals follow this order, so reordering changes any ordinal comparison.
     */
    SHUT,
    OPENING,
    SPINNING,
    DONE,
}
