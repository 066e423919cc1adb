/*
 * Carries a numeric status and a string code alongside the exception message.
 */
package ru.dratador.app.auth

class ApiException(val status: Int, val code: String, message: String) : Exception(message)
