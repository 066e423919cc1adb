/*
 * Implements AuthFlowActions by forwarding each call to a SessionController. It adds the fixed
 * backend origin where the controller needs one, and the device name from the identity provider.
 * Email, parent name and child name are trimmed first, while codes, tokens and character ids pass
 * unchanged. Each result reaches the caller through the callback the controller invokes from its
 * executor.
 */
package ru.dratador.app.auth

class SessionAuthFlowActions(
    private val controller: SessionController,
    private val backendOrigin: String,
    private val deviceIdentityProvider: DeviceIdentityProvider,
) : AuthFlowActions {
    override fun startEmail(email: String, onResult: (Result<EmailChallenge>) -> Unit) =
        controller.startEmail(backendOrigin, email.trim(), deviceIdentityProvider.name(), onResult)

    override fun verifyEmail(
        challengeId: String,
        code: String,
        linkToken: String,
        onResult: (Result<EmailVerification>) -> Unit,
    ) = controller.verifyEmail(backendOrigin, challengeId, code, linkToken, deviceIdentityProvider.name(), onResult)

    override fun completeParent(registrationToken: String, name: String, onResult: (Result<Unit>) -> Unit) =
        controller.completeParent(backendOrigin, registrationToken, name.trim(), deviceIdentityProvider.name(), onResult)

    /**
     * No origin is passed here, because the controller reads the base URL from the stored session
     * and needs a signed-in state.
     */
    override fun createInvite(childName: String, onResult: (Result<Invite>) -> Unit) =
        controller.createInvite(childName.trim(), onResult)

    override fun previewInvite(code: String, onResult: (Result<ChildInvitePreview>) -> Unit) =
        controller.previewInvite(backendOrigin, code, onResult)

    override fun joinChild(code: String, characterId: String, onResult: (Result<Unit>) -> Unit) =
        controller.joinChild(backendOrigin, code, characterId, deviceIdentityProvider.name(), onResult)
}
