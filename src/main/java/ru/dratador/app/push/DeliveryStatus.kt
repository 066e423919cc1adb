/*
 * Three-valued status, OK, BLOCKED or UNKNOWN, with no logic.
 */
package ru.dratador.app.push

enum class DeliveryStatus { OK, BLOCKED, UNKNOWN }
