/*
 * Declares auth steps for the UI that take no base URL or device name and report each outcome
 * through an onResult callback with a Result; completeParent and joinChild yield only Unit on
 * success.
 */
package ru.dratador.app.auth

interface AuthFlowActions {
    fun startEmail(email: String, onResult: (Result<EmailChallenge>) -> Unit)
    fun verifyEmail(challengeId: String, code: String, linkToken: String, onResult: (Result<EmailVerification>) -> Unit)
    fun completeParent(registrationToken: String, name: String, onResult: (Result<Unit>) -> Unit)
    fun previewInvite(code: String, onResult: (Result<ChildInvitePreview>) -> Unit)
    fun joinChild(code: String, characterId: String, onResult: (Result<Unit>) -> Unit)
    fun createInvite(childName: String, onResult: (Result<Invite>) -> Unit)
}
