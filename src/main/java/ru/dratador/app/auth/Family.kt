/*
 * Holds a family's identifier and display name as one immutable value.
 */
package ru.dratador.app.auth

data class Family(val id: String, val name: String)
