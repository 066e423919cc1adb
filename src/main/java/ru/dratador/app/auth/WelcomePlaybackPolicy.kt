/*
 * Chooses how the welcome screen is presented and records through the store that playback has
 * finished.
 */
package ru.dratador.app.auth

class WelcomePlaybackPolicy(private val store: WelcomePlaybackStore) {
    /**
     * The store is read once, at construction, and later changes in the store are not picked up.
     */
    private var completed = store.isCompleted()

    val isCompleted: Boolean
        get() = completed

    fun markCompleted() {
        // Repeat calls return early, so each instance writes to the store at most once.
        if (completed) return
        completed = true
        store.markCompleted()
    }

    fun presentation(
        reducedMotion: Boolean,
        authenticated: Boolean,
        playbackFailed: Boolean = false,
    ): WelcomePresentation = presentation(completed, reducedMotion, authenticated, playbackFailed)

    companion object {
        fun presentation(
            completed: Boolean,
            reducedMotion: Boolean,
            authenticated: Boolean,
            playbackFailed: Boolean = false,
        ): WelcomePresentation = when {
            // Authentication beats every other flag: for example, completed=false with
            // authenticated=true still gives Bypass.
            authenticated -> WelcomePresentation.Bypass
            // Any one of these flags falls back to Poster, and only when all are false does Film
            // play.
            completed || reducedMotion || playbackFailed -> WelcomePresentation.Poster
            else -> WelcomePresentation.Film
        }
    }
}
