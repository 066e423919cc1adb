package ru.dratador.app.push

/**
 * Why this phone may not reach the server in the background.
 */
internal enum class DeliveryBlock {
    /** Notifications are switched off for the app. */
    NOTIFICATIONS_OFF,

    /** The reminder channel is silenced on this device. */
    CHANNEL_OFF,

    /** Android itself has restricted the app's background activity. */
    BACKGROUND_RESTRICTED,

    /** Optimisation may stop the repeated server check. */
    BATTERY_OPTIMISED,

    /** No push provider is available. */
    NO_PUSH_PROVIDER,

    /** No push token has been obtained. */
    NO_PUSH_TOKEN,

    /**
     * The manufacturer may stop closed-process wakeups despite Android accepting
     * the ordinary platform decisions above.
     */
    VENDOR_AUTOSTART,
}
