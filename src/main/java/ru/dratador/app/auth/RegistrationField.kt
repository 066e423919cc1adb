/*
 * Maps a server error code to the registration field it concerns; any other code yields an empty
 * string.
 */
package ru.dratador.app.auth

internal fun registrationField(code: String): String = when (code) {
  "family_name_required" -> "family_name"
  "parent_name_required" -> "parent_name"
  "invalid_email" -> "email"
  "weak_password" -> "password"
  "device_name_required" -> "device_name"
  else -> ""
}
