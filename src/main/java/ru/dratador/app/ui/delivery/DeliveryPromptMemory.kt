package ru.dratador.app.ui.delivery

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers whether the one-time delivery prompt has already been offered.
 */
internal class DeliveryPromptMemory(context: Context) {
    /**
     * The application context is used so that holding this object does not keep an activity alive.
     */
    private val preferences =
        context.applicationContext.getSharedPreferences("delivery-prompt", Context.MODE_PRIVATE)

    /** `true` once the prompt has been offered. */
    var offered: Boolean
        get() = preferences.getBoolean(KEY, false)
        set(value) = preferences.edit().putBoolean(KEY, value).apply()

    private companion object {
        const val KEY = "offered"
    }
}
