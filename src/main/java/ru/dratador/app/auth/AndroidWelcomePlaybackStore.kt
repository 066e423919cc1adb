/*
 * Persists whether welcome playback has finished in private shared preferences; a flag that was
 * never written reads as not completed.
 */
package ru.dratador.app.auth

import android.content.Context

class AndroidWelcomePlaybackStore(
    context: Context
) : WelcomePlaybackStore {
    private val preferences = context.applicationContext.getSharedPreferences("welcome_playback", Context.MODE_PRIVATE)

    override fun isCompleted(): Boolean = preferences.getBoolean(COMPLETED, false)

    override fun markCompleted() {
        // apply writes in the background, but the in-memory value updates at once, so isCompleted
        // then returns true.
        preferences.edit().putBoolean(COMPLETED, true).apply()
    }

    private companion object {
        const val COMPLETED = "portal_film_completed_v1"
    }
}
