package ru.dratador.app.auth

// Holds a single listener, told when the session is refreshed.
object LiveSession {
    /**
     * Only one listener is kept; a later listen call replaces the earlier one.
     */
    @Volatile private var listener: ((AuthSession) -> Unit)? = null

    fun listen(onRefreshed: (AuthSession) -> Unit) {
        listener = onRefreshed
    }

    fun forget(onRefreshed: (AuthSession) -> Unit) {
        // Compares by identity, so a stale caller can't clear a listener registered after it.
        if (listener === onRefreshed) listener = null
    }

    fun refreshed(session: AuthSession) {
        listener?.invoke(session)
    }
}
