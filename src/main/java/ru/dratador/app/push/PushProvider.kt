package ru.dratador.app.push

/**
 * The service that delivers push messages to this phone; NONE leaves only the background check.
 */
enum class PushProvider { FCM, HMS, NONE }

/** Google's services win when a phone has both; with neither there is no instant delivery. */
fun choosePushProvider(hasGms: Boolean, hasHms: Boolean): PushProvider = when {
    // Checked first, so a phone with both services always uses FCM and HMS is never asked for a
    // token.
    hasGms -> PushProvider.FCM
    hasHms -> PushProvider.HMS
    else -> PushProvider.NONE
}
