/*
 * In-memory WelcomePlaybackStore; completion lasts only as long as this instance.
 */
package ru.dratador.app.auth

class MemoryWelcomePlaybackStore : WelcomePlaybackStore {
    private var completed = false
    override fun isCompleted() = completed
    override fun markCompleted() { completed = true }
}
