/*
 * Bundles cosmetic items, sets and a look, deriving unlocked ids and labels from the items.
 */
package ru.dratador.app.auth

data class RemoteCollection(
    val items: List<Cosmetic> = emptyList(),
    val sets: List<CosmeticSet> = emptyList(),
    val look: RemoteLook = RemoteLook()
) {
    fun getUnlockedIds(): Set<String> = items.filter { it.unlocked }.map { it.id }.toSet()
    /**
     * A repeated id keeps the last item's label.
     */
    fun getLabels(): Map<String, String> = items.associate { it.id to it.unlockLabel }
}
