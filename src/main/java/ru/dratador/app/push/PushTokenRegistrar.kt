package ru.dratador.app.push

/**
 * Hands the device's push token to [register] while someone is signed in: when a session starts
 * and whenever the token changes during one. Signed out, tokens are only kept for the next session.
 */
class PushTokenRegistrar(private val register: (PushProvider, String) -> Unit) {
    private var signedIn = false
    private var token: Pair<PushProvider, String>? = null

    @Synchronized
    fun authenticated() {
        signedIn = true
        hand()
    }

    @Synchronized
    fun signedOut() {
        // The token is kept, so the next authenticated() registers it again without waiting for a
        // change.
        signedIn = false
    }

    @Synchronized
    fun tokenChanged(provider: PushProvider, token: String) {
        this.token = provider to token
        hand()
    }

    private fun hand() {
        // With no token yet, authenticated() does nothing until tokenChanged supplies one.
        val (provider, token) = token ?: return
        if (signedIn) register(provider, token)
    }
}
