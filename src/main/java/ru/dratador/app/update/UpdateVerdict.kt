package ru.dratador.app.update

/** What to do about an available release, given this installed version. */
enum class UpdateVerdict {
    /** Installed version is current — say nothing. */
    UP_TO_DATE,

    /** A newer version exists but the app still works — gentle nudge. */
    OPTIONAL,

    /** This version no longer works with the server — must update. */
    REQUIRED,
}
