/*
 * Persists the session for SessionController; remembering a child family is optional and defaults
 * to nothing.
 */
package ru.dratador.app.auth

interface SessionStorage {
  fun load(): StoredSession?
  fun save(session: StoredSession)
  fun clear()
  fun childFamilyId(): String = ""
  fun rememberChildFamily(familyId: String) = Unit
}
