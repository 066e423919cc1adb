/*
 * Names five setting targets as a plain enum with no behaviour.
 */
package ru.dratador.app.push

enum class DeliverySetting { APP_NOTIFICATIONS, CHANNEL, BATTERY, APP_DETAILS, VENDOR_AUTOSTART }
