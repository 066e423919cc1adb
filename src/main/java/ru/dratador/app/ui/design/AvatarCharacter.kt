/*
 * Pairs a character's identifier with the name shown for it.
 */
package ru.dratador.app.ui.design

data class AvatarCharacter(val id: String, val displayName: String)
