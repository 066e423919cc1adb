/*
 * Three delivery modes, PUSH, IN_APP and SILENT, as a plain enum.
 */
package ru.dratador.app.push

enum class NotificationDelivery { PUSH, IN_APP, SILENT }
