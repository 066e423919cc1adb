package ru.dratador.app.auth

/**
 * A child of the family as the parent sees it; name may be empty.
 */
data class FamilyChild(val id: String, val name: String)
