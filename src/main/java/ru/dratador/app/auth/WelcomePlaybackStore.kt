/*
 * Keeps the welcome playback's completed flag, which the policy reads at construction and sets
 * once.
 */
package ru.dratador.app.auth

interface WelcomePlaybackStore {
    fun isCompleted(): Boolean

    fun markCompleted()
}
