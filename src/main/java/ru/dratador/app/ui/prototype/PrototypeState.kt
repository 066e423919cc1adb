package ru.dratador.app.ui.prototype

import ru.dratador.app.ui.design.AvatarItem
import ru.dratador.app.ui.design.ProofCatalog

/**
 * What a child owns before buying anything: the parts of their own character's catalogue that
 * have no unlock label.
 */
fun freeItemsOf(characterId: String): Set<String> =
    ProofCatalog.items
        .filter { it.characterId == characterId && it.unlockLabel == null }
        .mapTo(linkedSetOf()) { it.id }
