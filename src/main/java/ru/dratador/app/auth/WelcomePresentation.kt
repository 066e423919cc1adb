/*
 * The three ways the welcome screen can appear, as chosen by the playback policy.
 */
package ru.dratador.app.auth

enum class WelcomePresentation {
    Film,
    Poster,
    Bypass,
}
