package ru.dratador.app.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Which notification events the device has already told the person about.
 *
 * Ids are kept newline-separated in private preferences, so every path that
 * announces events can share one ledger and show each event once.
 */
internal class AnnouncedEvents(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Records `id` and reports whether the person must be told *now* — that is,
     * whether it has not been announced already.
     *
     * Reading and recording happen under one lock, so two callers cannot both
     * decide to announce the same id.
     */
    @Synchronized
    fun announceOnce(id: String): Boolean {
        if (id.isBlank()) return false
        val announced = preferences.getString(KEY, "").orEmpty()
            .split('\n').filter { it.isNotBlank() }
        if (id in announced) return false
        preferences.edit().putString(KEY, (announced + id).takeLast(LIMIT).joinToString("\n")).apply()
        return true
    }

    @Synchronized
    fun alreadyAnnounced(id: String): Boolean {
        if (id.isBlank()) return false
        return id in preferences.getString(KEY, "").orEmpty().split('\n')
    }

    /** Drops every recorded id. */
    @Synchronized
    fun forget() {
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val FILE = "push-announced"
        const val KEY = "ids"
        /** Only the most recent ids are kept; older ones age out. */
        const val LIMIT = 100
    }
}
