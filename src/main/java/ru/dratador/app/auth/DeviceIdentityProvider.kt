/*
 * Builds a display name for the device from replaceable manufacturer and model suppliers, using a
 * fixed label when both are blank.
 */
package ru.dratador.app.auth

import android.os.Build

class DeviceIdentityProvider(
    private val manufacturer: () -> String = { Build.MANUFACTURER.orEmpty() },
    private val model: () -> String = { Build.MODEL.orEmpty() },
) {

    fun name(): String {
        val maker = manufacturer().trim()
        val deviceModel = model().trim()
        if (maker.isBlank() && deviceModel.isBlank()) {
            return "Android-устройство"
        }
        if (maker.isBlank()) {
            return deviceModel
        }
        if (deviceModel.isBlank()) {
            return maker
        }
        // Drops the maker when the model already starts with it, so "Acme" with "acme X1" gives
        // "acme X1".
        if (deviceModel.startsWith(maker, ignoreCase = true)) {
            return deviceModel
        }
        return "$maker $deviceModel"
    }
}
