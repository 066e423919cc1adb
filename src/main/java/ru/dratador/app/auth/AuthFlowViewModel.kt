/*
 * Runs a sign-in and onboarding flow as a state machine published through a StateFlow: a parent
 * goes from email to a code or link, then a name and a child invite, and a child goes from an
 * invite code to a character choice. Public methods check the current state and either edit it
 * directly or go through request. request stores a retry lambda, increments a serial, shows Busy
 * wrapping the prior state and passes the serial to an AuthFlowActions call. That call's callback
 * goes through finish, which drops stale serials and then moves to the success state or to an
 * Error wrapping the prior state. Every move except to Busy writes the underlying stable state
 * into SavedStateHandle keys, and restoreState rebuilds from those keys at construction.
 */
package ru.dratador.app.auth

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Built as AuthFlowViewModel(actions, context, extras) from a view-model factory, or with named
// arguments; a context keeps the welcome film's completion in AndroidWelcomePlaybackStore.
class AuthFlowViewModel(
    auth: AuthFlowActions,
    context: Context? = null,
    extras: CreationExtras? = null,
    private val now: () -> Instant = { Instant.now() },
    savedState: SavedStateHandle = extras?.createSavedStateHandle() ?: SavedStateHandle(),
    initialState: AuthFlowState? = null,
    pendingLink: EmailAuthLink? = null,
    welcomePlaybackStore: WelcomePlaybackStore = context?.let(::AndroidWelcomePlaybackStore) ?: MemoryWelcomePlaybackStore()
) : ViewModel() {
    // Held in a var so updateActions can swap it; each request reads it at the moment the request
    // starts.
    private var actions = auth
    private val savedStateHandle = savedState
    // An explicit initialState wins over the saved handle; an empty handle restores to Welcome.
    private val mutableState = MutableStateFlow(initialState ?: restoreState(savedStateHandle))
    val states: StateFlow<AuthFlowState> = mutableState.asStateFlow()
    // Incremented by every request and by reset; finish compares the serial it captured, so a
    // reply to an earlier request, or one started before reset, is dropped.
    private var requestSerial = 0L
    // The lambda retry() reruns; request sets it, and success, client errors, local validation
    // failures, edits, back and reset clear it.
    private var retryAction: (() -> Unit)? = null
    private val welcomePlaybackPolicy = WelcomePlaybackPolicy(welcomePlaybackStore)
    // Seeded from the policy at construction and afterwards only ever set to true by
    // markWelcomeFilmCompleted.
    private val mutableWelcomeFilmCompleted = MutableStateFlow(welcomePlaybackPolicy.isCompleted)
    val welcomeFilmCompleted: StateFlow<Boolean> = mutableWelcomeFilmCompleted.asStateFlow()
    // The session as the app reports it through updateSession; the flow itself only starts requests.
    private val mutableSession = MutableStateFlow<SessionState>(SessionState.Loading)
    val session: StateFlow<SessionState> = mutableSession.asStateFlow()

    init {
        // Persists immediately so the handle matches the starting state even when initialState was
        // passed in.
        persistState(mutableState.value)
        // A pending link is verified after the state is restored; onEmailLink ignores it when
        // either value is blank.
        pendingLink?.let { onEmailLink(it.challengeId, it.token) }
    }

    val state: AuthFlowState get() = mutableState.value
    // Local validation failures and 4xx replies clear the retry lambda, so such errors report
    // false here.
    val canRetry: Boolean get() = state is AuthFlowState.Error && retryAction != null

    fun updateActions(value: AuthFlowActions) { actions = value }
    fun updateSession(value: SessionState) { mutableSession.value = value }
    fun markWelcomeFilmCompleted() {
        welcomePlaybackPolicy.markCompleted()
        mutableWelcomeFilmCompleted.value = true
    }

    // Each of these three ignores input while a request is outstanding, and each marks the welcome
    // film as done before moving.
    fun showRoleChoice() { if (state !is AuthFlowState.Busy) { markWelcomeFilmCompleted(); move(AuthFlowState.RoleChoice) } }
    fun chooseParent() { if (state !is AuthFlowState.Busy) { markWelcomeFilmCompleted(); move(AuthFlowState.ParentEmail()) } }
    fun chooseChild() { if (state !is AuthFlowState.Busy) { markWelcomeFilmCompleted(); move(AuthFlowState.ChildCode()) } }
    // Bumping the serial discards any reply still in flight; unlike most moves, reset also works
    // from Busy.
    fun reset() { retryAction = null; requestSerial++; move(AuthFlowState.Welcome) }

    fun back() {
        // Busy, Welcome and Complete have no back step. Error returns to its wrapped state.
        // ParentName returns to an empty email form because that state holds no email. InviteReady
        // reopens ChildName prefilled with the invite's child name.
        val next = when (val current = state) {
            AuthFlowState.Welcome, AuthFlowState.Complete, is AuthFlowState.Busy -> return
            AuthFlowState.RoleChoice -> AuthFlowState.Welcome
            is AuthFlowState.ParentEmail -> AuthFlowState.RoleChoice
            is AuthFlowState.ParentCode -> AuthFlowState.ParentEmail(current.email)
            is AuthFlowState.ParentName -> AuthFlowState.ParentEmail()
            is AuthFlowState.ChildName -> AuthFlowState.Complete
            is AuthFlowState.InviteReady -> AuthFlowState.ChildName(current.invite.childName)
            is AuthFlowState.ChildCode -> AuthFlowState.RoleChoice
            is AuthFlowState.ChildCharacter -> AuthFlowState.ChildCode(current.inviteCode)
            is AuthFlowState.Error -> current.previous
        }
        // Cleared so an Error reached later cannot rerun a request from a screen the user has
        // left.
        retryAction = null
        move(next)
    }

    // editableState also accepts an Error over ParentEmail, so typing replaces the error with the
    // edited form.
    fun updateEmail(value: String) { editableState<AuthFlowState.ParentEmail>()?.let { edit(it.copy(email = value)) } }
    fun submitEmail() {
        val current = state as? AuthFlowState.ParentEmail ?: return
        // The trimmed copy is what gets validated, sent and wrapped by Busy or Error, so the form
        // shows the trimmed email afterwards.
        val normalized = current.copy(email = current.email.trim())
        startEmail(normalized)
    }

    private fun startEmail(previous: AuthFlowState.ParentEmail) {
        if (!EMAIL_PATTERN.matches(previous.email)) { fail(previous, "Введите корректный email", "email"); return }
        // The retry lambda reruns startEmail with the same value, so it validates again before
        // sending.
        request(previous, { startEmail(previous) }) { serial ->
            actions.startEmail(previous.email) { finish(serial, it, { result -> AuthFlowState.ParentCode(result, previous.email) }, previous) }
        }
    }

    fun changeEmail() {
        editableState<AuthFlowState.ParentCode>()?.let { previous ->
            retryAction = null; move(AuthFlowState.ParentEmail(previous.email))
        }
    }

    fun resendEmail() {
        val previous = editableState<AuthFlowState.ParentCode>() ?: return
        // Resend is refused while the countdown is positive; from Busy, editableState already
        // returned null.
        if (secondsUntilResend() > 0) return
        // Busy and Error wrap a copy with the code cleared, so a failure returns to an empty code
        // field; success builds a new ParentCode from the returned challenge.
        val restoredOnReset = previous.copy(code = "")
        request(restoredOnReset, { resendEmail() }) { serial ->
            actions.startEmail(previous.email) { finish(serial, it, { result -> AuthFlowState.ParentCode(result, previous.email) }, restoredOnReset) }
        }
    }

    fun updateCode(value: String) {
        editableState<AuthFlowState.ParentCode>()?.let {
            // Keeps only digits and at most six of them: "12-34 5678" becomes "123456".
            val normalized = value.filter(Char::isDigit).take(6)
            val next = it.copy(code = normalized)
            edit(next)
            // Entering the sixth digit verifies at once; request makes this a no-op if a request
            // is already running.
            if (normalized.length == 6) verify(next, code = normalized)
        }
    }

    fun submitCode() {
        val previous = state as? AuthFlowState.ParentCode ?: return
        if (previous.code.length == 6) verify(previous, code = previous.code)
    }

    fun onEmailLink(challengeId: String, linkToken: String) {
        if (challengeId.isBlank() || linkToken.isBlank() || state is AuthFlowState.Busy) return
        // On the code screen the saved email is kept and the challenge id is replaced by the
        // link's id; anywhere else a ParentCode is built with only the id and an empty email.
        val previous = state as? AuthFlowState.ParentCode ?: AuthFlowState.ParentCode(EmailChallenge(challengeId, "", ""), "")
        verify(previous.copy(challenge = previous.challenge.copy(id = challengeId)), linkToken = linkToken)
    }

    // Callers pass either code or linkToken, and the other stays empty.
    private fun verify(previous: AuthFlowState.ParentCode, code: String = "", linkToken: String = "") {
        request(previous, { verify(previous, code, linkToken) }) { serial ->
            actions.verifyEmail(previous.challenge.id, code, linkToken) { result ->
                finish(serial, result, {
                    // SessionReady ends the flow, and RegistrationRequired carries its token into
                    // the parent name step; on a 4xx reply, rejected clears the typed code.
                    when (it) {
                        is EmailVerification.SessionReady -> AuthFlowState.Complete
                        is EmailVerification.RegistrationRequired -> AuthFlowState.ParentName(it.registrationToken)
                    }
                }, previous, field = "code", rejected = { if (it is AuthFlowState.ParentCode) it.copy(code = "") else it })
            }
        }
    }

    fun updateParentName(value: String) { editableState<AuthFlowState.ParentName>()?.let { edit(it.copy(name = value)) } }
    fun submitParentName() {
        val current = state as? AuthFlowState.ParentName ?: return
        val next = current.copy(name = current.name.trim())
        // The blank check runs on the trimmed copy, but the Error wraps the untrimmed current
        // state.
        if (next.name.isBlank()) { fail(current, "Введите имя", "parent_name"); return }
        // Retries go through completeParent, whose request is ignored while Busy, so retry only
        // acts from Error.
        request(next, { completeParent(next) }) { serial ->
            completeParentRequest(serial, next)
        }
    }

    private fun completeParent(previous: AuthFlowState.ParentName) {
        request(previous, { completeParent(previous) }) { serial -> completeParentRequest(serial, previous) }
    }

    // Shared by the first submit and by retries so both end the same way; success opens an empty
    // child name step.
    private fun completeParentRequest(serial: Long, previous: AuthFlowState.ParentName) {
        actions.completeParent(previous.registrationToken, previous.name) {
            finish(serial, it, { AuthFlowState.ChildName() }, previous, field = "parent_name")
        }
    }

    fun updateChildName(value: String) { editableState<AuthFlowState.ChildName>()?.let { edit(it.copy(name = value)) } }
    fun submitChildName() {
        val current = state as? AuthFlowState.ChildName ?: return
        val next = current.copy(name = current.name.trim())
        if (next.name.isBlank()) { fail(current, "Введите имя ребёнка", "child_name"); return }
        request(next, { createInvite(next) }) { serial -> createInviteRequest(serial, next) }
    }

    private fun createInvite(previous: AuthFlowState.ChildName) {
        request(previous, { createInvite(previous) }) { serial -> createInviteRequest(serial, previous) }
    }

    private fun createInviteRequest(serial: Long, previous: AuthFlowState.ChildName) {
        // The InviteReady constructor reference turns the returned Invite straight into the next
        // state.
        actions.createInvite(previous.name) { finish(serial, it, AuthFlowState::InviteReady, previous, field = "child_name") }
    }

    // An invite made outside the flow (from the workspace) is shown on the invite screen.
    fun requestInvite(invite: Invite, childName: String) {
        // The invite is shown with the supplied child name in place of its own.
        if (state !is AuthFlowState.Busy) { retryAction = null; move(AuthFlowState.InviteReady(invite.copy(childName = childName))) }
    }

    // Ends the flow locally with no request and no Busy state.
    fun skipChildSetup() { if (state !is AuthFlowState.Busy) move(AuthFlowState.Complete) }

    fun updateChildCode(value: String) {
        editableState<AuthFlowState.ChildCode>()?.let {
            // Normalized on every keystroke, so the stored code is always uppercase letters and
            // digits, at most eight of them.
            edit(it.copy(code = value.normalizeInviteCode()))
        }
    }

    fun submitChildCode() {
        val current = state as? AuthFlowState.ChildCode ?: return
        // Because of that normalization, only an exact length of eight is sent: "ab-12 cd3"
        // becomes "AB12CD3" and fails here.
        if (current.code.length != 8) { fail(current, "Введите код из 8 символов", "invite_code"); return }
        previewInvite(current)
    }

    private fun previewInvite(previous: AuthFlowState.ChildCode) {
        request(previous, { previewInvite(previous) }) { serial ->
            actions.previewInvite(previous.code) {
                // The next step keeps the code for the join and takes the child name from the
                // preview reply.
                finish(serial, it, { invite -> AuthFlowState.ChildCharacter(previous.code, invite.childName) }, previous, field = "invite_code")
            }
        }
    }

    // chooseCharacter joins at once, while selectCharacter only records the choice for
    // submitCharacter; both accept only "girl" or "boy".
    fun chooseCharacter(characterId: String) {
        val current = state as? AuthFlowState.ChildCharacter ?: return
        if (characterId != "girl" && characterId != "boy") { fail(current, "Выберите героя", "character"); return }
        joinChild(current, characterId)
    }

    fun selectCharacter(characterId: String) {
        // Accepts an Error over ChildCharacter, so picking a hero clears an earlier error.
        val current = editableState<AuthFlowState.ChildCharacter>() ?: return
        if (characterId != "girl" && characterId != "boy") { fail(current, "Выберите героя", "character"); return }
        edit(current.copy(selectedCharacterId = characterId))
    }

    fun submitCharacter() {
        val current = state as? AuthFlowState.ChildCharacter ?: return
        // Submitting with nothing selected yields a local Error with no retry.
        val characterId = current.selectedCharacterId ?: run { fail(current, "Выберите героя", "character"); return }
        joinChild(current, characterId)
    }

    private fun joinChild(previous: AuthFlowState.ChildCharacter, characterId: String) {
        request(previous, { joinChild(previous, characterId) }) { serial ->
            actions.joinChild(previous.inviteCode, characterId) { finish(serial, it, { AuthFlowState.Complete }, previous, field = "character") }
        }
    }

    // The stored lambda calls request again, and that works because the state is Error, not Busy.
    fun retry() { if (state is AuthFlowState.Error) retryAction?.invoke() }

    fun secondsUntilResend(): Int {
        val previous = when (val current = state) {
            is AuthFlowState.ParentCode -> current
            is AuthFlowState.Busy -> current.previous as? AuthFlowState.ParentCode
            is AuthFlowState.Error -> current.previous as? AuthFlowState.ParentCode
            else -> null
        } ?: return 0
        // An empty or unparseable resendAt gives 0, which allows an immediate resend.
        val resendAt = runCatching { Instant.parse(previous.challenge.resendAt) }.getOrNull() ?: return 0
        // Whole seconds remaining, clamped at zero: 30.5 s ahead gives 30, and a past time gives
        // 0.
        return Duration.between(now(), resendAt).seconds.coerceAtLeast(0L).toInt()
    }

    private fun request(previous: AuthFlowState, retry: () -> Unit, start: (Long) -> Unit) {
        // At most one request runs at a time; calls made while Busy are dropped, including
        // retries.
        if (state is AuthFlowState.Busy) return
        retryAction = retry
        val serial = ++requestSerial
        // Moving to Busy before start matters because a callback that fires synchronously must be
        // able to replace Busy, not be overwritten by it.
        move(AuthFlowState.Busy(previous))
        start(serial)
    }

    private fun <T> finish(
        serial: Long,
        result: Result<T>,
        success: (T) -> AuthFlowState,
        previous: AuthFlowState,
        field: String? = null,
        rejected: (AuthFlowState) -> AuthFlowState = { it }
    ) {
        // Responses to superseded requests are ignored.
        if (serial != requestSerial) return
        // Success clears the retry. A failure with an ApiException status in 400..499 clears the
        // retry and applies rejected, so a 422 on the code step empties the code; a 503 keeps the
        // retry and the state. A null message falls back to a generic text.
        result.fold(
            onSuccess = { payload ->
                retryAction = null
                move(success(payload))
            },
            onFailure = { throwable ->
                // Client errors (4xx) are not retryable; the previous state is adjusted by [rejected].
                val definitiveValidation = throwable is ApiException && throwable.status in 400..499
                if (definitiveValidation) retryAction = null
                move(AuthFlowState.Error(
                    previous = if (definitiveValidation) rejected(previous) else previous,
                    message = throwable.message ?: "Не удалось выполнить запрос",
                    field = field
                ))
            }
        )
    }

    // Local validation errors never carry a retry.
    private fun fail(previous: AuthFlowState, message: String, field: String? = null) {
        retryAction = null; move(AuthFlowState.Error(previous, message, field))
    }
    // Error is unwrapped one level, so edits made from an error screen recover; in Busy this
    // returns null and the edit is ignored.
    private inline fun <reified T : AuthFlowState> editableState(): T? = when (val current = state) {
        is T -> current
        is AuthFlowState.Error -> current.previous as? T
        else -> null
    }

    private fun edit(next: AuthFlowState) { retryAction = null; move(next) }

    // Busy is never persisted, so a process restored mid-request comes back at the last stable
    // screen; Error persists the state it wraps.
    private fun move(next: AuthFlowState) {
        mutableState.value = next
        when (next) {
            is AuthFlowState.Busy -> return
            is AuthFlowState.Error -> persistState(next.previous)
            else -> persistState(next)
        }
    }

    private fun persistState(value: AuthFlowState) {
        // Only one layer is unwrapped; if a Busy or Error remains after that, the next when
        // reaches error() and throws.
        val stable = when (value) {
            is AuthFlowState.Busy -> value.previous
            is AuthFlowState.Error -> value.previous
            else -> value
        }
        // ParentName is saved as parent_email because its registration token is not stored, so a
        // restore reopens an empty email form; InviteReady is saved as child_name with the
        // invite's child name.
        val kind = when (stable) {
            AuthFlowState.Welcome -> "welcome"
            AuthFlowState.RoleChoice -> "role"
            is AuthFlowState.ParentEmail -> "parent_email"
            is AuthFlowState.ParentCode -> "parent_code"
            is AuthFlowState.ParentName -> "parent_email"
            is AuthFlowState.ChildName, is AuthFlowState.InviteReady -> "child_name"
            is AuthFlowState.ChildCode -> "child_code"
            is AuthFlowState.ChildCharacter -> "child_character"
            AuthFlowState.Complete -> "complete"
            is AuthFlowState.Busy, is AuthFlowState.Error -> error("stable state expected")
        }
        // Every key is rewritten on each move, with "" for fields the state lacks, so values from
        // an earlier step never leak into a restore.
        savedStateHandle[STATE_KIND] = kind
        savedStateHandle[EMAIL] = when (stable) {
            is AuthFlowState.ParentEmail -> stable.email
            is AuthFlowState.ParentCode -> stable.email
            else -> ""
        }
        savedStateHandle[CODE] = when (stable) {
            is AuthFlowState.ParentCode -> stable.code
            is AuthFlowState.ChildCode -> stable.code
            is AuthFlowState.ChildCharacter -> stable.inviteCode
            else -> ""
        }
        savedStateHandle[CHALLENGE_ID] = (stable as? AuthFlowState.ParentCode)?.challenge?.id.orEmpty()
        savedStateHandle[CHALLENGE_EXPIRES] = (stable as? AuthFlowState.ParentCode)?.challenge?.expiresAt.orEmpty()
        savedStateHandle[CHALLENGE_RESEND] = (stable as? AuthFlowState.ParentCode)?.challenge?.resendAt.orEmpty()
        savedStateHandle[CHILD_NAME] = when (stable) {
            is AuthFlowState.ChildName -> stable.name
            is AuthFlowState.InviteReady -> stable.invite.childName
            is AuthFlowState.ChildCharacter -> stable.childName
            else -> ""
        }
    }

    // Uppercases with the root locale, drops anything that is not a letter or digit, then keeps at
    // most eight characters.
    private fun String.normalizeInviteCode(): String = uppercase(Locale.ROOT).filter(Char::isLetterOrDigit).take(8)

    companion object {
        private const val STATE_KIND = "auth.kind"
        private const val EMAIL = "auth.email"
        private const val CODE = "auth.code"
        private const val CHALLENGE_ID = "auth.challenge.id"
        private const val CHALLENGE_EXPIRES = "auth.challenge.expires"
        private const val CHALLENGE_RESEND = "auth.challenge.resend"
        private const val CHILD_NAME = "auth.child.name"
        private val EMAIL_PATTERN = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

        // A missing or unknown kind restores Welcome, and missing strings become ""; parent_code
        // rebuilds the challenge from its three saved strings.
        private fun restoreState(saved: SavedStateHandle): AuthFlowState {
            val email = saved.get<String>(EMAIL).orEmpty()
            val code = saved.get<String>(CODE).orEmpty()
            val childName = saved.get<String>(CHILD_NAME).orEmpty()
            return when (saved.get<String>(STATE_KIND)) {
                "role" -> AuthFlowState.RoleChoice
                "parent_email" -> AuthFlowState.ParentEmail(email)
                "parent_code" -> AuthFlowState.ParentCode(EmailChallenge(
                    id = saved.get<String>(CHALLENGE_ID).orEmpty(),
                    expiresAt = saved.get<String>(CHALLENGE_EXPIRES).orEmpty(),
                    resendAt = saved.get<String>(CHALLENGE_RESEND).orEmpty()
                ), email, code)
                "child_name" -> AuthFlowState.ChildName(childName)
                "child_code" -> AuthFlowState.ChildCode(code)
                "child_character" -> AuthFlowState.ChildCharacter(code, childName)
                "complete" -> AuthFlowState.Complete
                else -> AuthFlowState.Welcome
            }
        }
    }
}
