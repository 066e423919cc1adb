/*
 * Declares the server calls for family sign-in: passwordless email steps for parents, invite
 * preview and join for children, password and PIN logins, invite creation, token refresh and
 * logout. Each call takes the server base URL and returns its result directly instead of through a
 * callback. The email, invite-preview, character-join and named-invite calls have default bodies
 * that throw IllegalStateException through error(). An implementation that leaves them out still
 * compiles, but fails when one of them is called.
 */
package ru.dratador.app.auth

import org.json.JSONException

interface AuthClient {
    fun startEmail(baseUrl: String, email: String, deviceName: String): EmailChallenge =
        error("Passwordless email auth is unavailable")

    fun verifyEmail(baseUrl: String, challengeId: String, code: String, linkToken: String, deviceName: String): EmailVerification =
        error("Passwordless email auth is unavailable")

    fun completeParent(baseUrl: String, registrationToken: String, parentName: String, deviceName: String, idempotencyKey: String): AuthSession =
        error("Passwordless email auth is unavailable")

    fun previewInvite(baseUrl: String, code: String): ChildInvitePreview =
        error("Invitation preview is unavailable")

    fun joinChild(baseUrl: String, code: String, characterId: String, deviceName: String, idempotencyKey: String): AuthSession =
        error("Passwordless child join is unavailable")

    fun registerParent(
        baseUrl: String,
        email: String,
        password: String,
        parentName: String,
        familyName: String,
        deviceName: String,
        idempotencyKey: String,
    ): AuthSession

    fun loginParent(baseUrl: String, email: String, password: String, deviceName: String): AuthSession

    fun loginChild(baseUrl: String, familyId: String, name: String, pin: String, deviceName: String): AuthSession

    @Throws(JSONException::class)
    fun createInvite(baseUrl: String, accessToken: String, idempotencyKey: String): Invite

    fun createInvite(baseUrl: String, accessToken: String, childName: String, idempotencyKey: String): Invite =
        error("Named invitations are unavailable")

    /**
     * This joinChild overload takes name and pin, and has no default body, so every implementation
     * must supply it.
     */
    fun joinChild(
        baseUrl: String,
        code: String,
        name: String,
        pin: String,
        deviceName: String,
        idempotencyKey: String,
    ): AuthSession

    fun refresh(baseUrl: String, refreshToken: String): AuthSession

    fun logout(baseUrl: String, refreshToken: String)
}
