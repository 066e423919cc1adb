/*
 * Models each step of the sign-in flow as a case of a sealed interface, so an exhaustive when over
 * it must handle every case. Busy and Error keep the state they replaced in previous, so that
 * state stays available; Error can also name a field.
 */
package ru.dratador.app.auth

sealed interface AuthFlowState {
    data object Welcome : AuthFlowState
    data object RoleChoice : AuthFlowState
    data class Busy(val previous: AuthFlowState) : AuthFlowState
    data class ParentEmail(val email: String = "") : AuthFlowState
    /**
     * Carries the EmailChallenge together with the email it was issued for; code defaults to
     * empty.
     */
    data class ParentCode(val challenge: EmailChallenge, val email: String, val code: String = "") : AuthFlowState
    data class ParentName(val registrationToken: String, val name: String = "") : AuthFlowState
    data class ChildCode(val code: String = "") : AuthFlowState
    data class ChildName(val name: String = "") : AuthFlowState
    data class ChildCharacter(
        val inviteCode: String,
        val childName: String,
        val selectedCharacterId: String? = null,
    ) : AuthFlowState

    data class InviteReady(val invite: Invite) : AuthFlowState
    data object Complete : AuthFlowState
    data class Error(
        val previous: AuthFlowState,
        val message: String,
        val field: String? = null,
    ) : AuthFlowState
}
