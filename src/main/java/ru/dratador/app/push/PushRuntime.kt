package ru.dratador.app.push

/**
 * The process-wide push state: the chosen provider, the token or why it failed, and the registrar
 * that hands a token to the server.
 *
 * Tokens may arrive from the messaging services before the activity installs its registrar, so
 * the last token is kept and handed over on install.
 */
object PushRuntime {
    /**
     * Read from any thread without the lock; only the value itself is volatile, not the group of
     * fields.
     */
    @Volatile
    var provider: PushProvider = PushProvider.NONE
        private set

    @Volatile
    var tokenObtained: Boolean = false
        private set

    /** Empty unless the provider refused a token. */
    @Volatile
    var tokenFailure: String = ""
        private set

    private var registrar: PushTokenRegistrar? = null
    private var token: Pair<PushProvider, String>? = null

    @Synchronized
    fun install(registrar: PushTokenRegistrar) {
        this.registrar = registrar
        // Replays the last token, so one that came before any activity existed still reaches the
        // new registrar.
        token?.let { (provider, token) -> registrar.tokenChanged(provider, token) }
    }

    /** Only the installed registrar is removed, so a late call from an old activity changes nothing. */
    @Synchronized
    fun uninstall(registrar: PushTokenRegistrar) {
        if (this.registrar === registrar) this.registrar = null
    }

    /**
     * A single volatile write, so it takes no lock and never touches the registrar.
     */
    fun chose(provider: PushProvider) {
        this.provider = provider
    }

    @Synchronized
    fun update(provider: PushProvider, token: String) {
        // Kept even with no registrar installed; install hands it over later.
        this.token = provider to token
        tokenObtained = true
        tokenFailure = ""
        registrar?.tokenChanged(provider, token)
    }

    /**
     * Leaves the last token and tokenObtained as they were; only update clears the failure.
     */
    fun tokenFailed(reason: String) {
        tokenFailure = reason
    }
}
