/*
 * Pairs a child's name with an expiry value, both held as strings.
 */
package ru.dratador.app.auth

data class ChildInvitePreview(val childName: String, val expiresAt: String)
