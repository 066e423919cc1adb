/*
 * Carries a queued action's fields as a plain value, with the same shape as QueuedAction but
 * without Room annotations.
 */
package ru.dratador.app.tasks

data class PendingAction(val id: Long = 0, val kind: String, val taskId: String, val comment: String, val idempotencyKey: String)
