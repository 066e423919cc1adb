/*
 * Turns incoming link strings into auth commands and keeps at most one pending command for a
 * consumer. accept runs the companion parse, drops repeats of the pending or last accepted
 * command, and stores the rest. take hands the pending command out once and clears it. Both
 * methods synchronize on the instance, so calls from different threads see one state. parse
 * accepts an https verify path on the expected host, and invite links given either as the dratador
 * scheme with host join or as https /join on the expected host.
 */
package ru.dratador.app.auth

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

internal class AuthLinkRouter(private val expectedHost: String) {
    /**
     * take never clears this, so sending the same link again after it was consumed still returns
     * false until a different command is accepted.
     */
    private var lastAccepted: AuthLinkCommand? = null
    private var pending: AuthLinkCommand? = null

    // A link equal to the pending or the last accepted one is ignored.
    @Synchronized
    fun accept(rawUri: String?): Boolean {
        val command = parse(rawUri, expectedHost) ?: return false
        if (command == pending || command == lastAccepted) return false
        pending = command
        lastAccepted = command
        return true
    }

    @Synchronized
    fun take(): AuthLinkCommand? = pending.also { pending = null }

    companion object {
        fun parse(rawUri: String?, expectedHost: String): AuthLinkCommand? {
            if (rawUri.isNullOrBlank() || expectedHost.isBlank()) return null
            // Malformed input makes the URI constructor throw; runCatching turns that into null.
            val uri = runCatching { URI(rawUri) }.getOrNull() ?: return null
            val verify = uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals(expectedHost, ignoreCase = true) &&
                uri.userInfo == null && uri.port == -1 && uri.rawPath == "/auth/verify"
            val appInvite = uri.scheme.equals("dratador", ignoreCase = true) &&
                uri.host.equals("join", ignoreCase = true) && uri.userInfo == null &&
                uri.port == -1 && uri.rawPath.orEmpty().isEmpty()
            val universalInvite = uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals(expectedHost, ignoreCase = true) && uri.userInfo == null &&
                uri.port == -1 && uri.rawPath == "/join"
            // A missing or malformed query rejects the link before its shape is checked.
            val parameters = parseQuery(uri.rawQuery) ?: return null
            return when {
                // The key set must match exactly, in any order, so an extra or missing parameter
                // rejects the link.
                verify && parameters.keys == setOf("challenge", "token") -> {
                    val challenge = parameters.getValue("challenge")
                    val token = parameters.getValue("token")
                    if (challenge.isBlank() || token.isBlank()) null else AuthLinkCommand.VerifyEmail(challenge, token)
                }
                (appInvite || universalInvite) && parameters.keys == setOf("code") -> {
                    // Uppercasing first lets "ab12cd34" become "AB12CD34" and match, while a
                    // seven-character code yields null.
                    val code = parameters.getValue("code").uppercase(Locale.ROOT)
                    code.takeIf { it.matches(INVITE_CODE) }?.let(AuthLinkCommand::JoinChild)
                }
                else -> null
            }
        }

        /**
         * Empty entries ("a=1&&b=2"), empty keys ("=x"), entries without '=', bad escapes and
         * repeated keys give null; empty values such as "code=" pass here and fail later.
         */
        private fun parseQuery(raw: String?): Map<String, String>? {
            if (raw.isNullOrEmpty()) return null
            val values = mutableMapOf<String, String>()
            for (entry in raw.split('&')) {
                if (entry.isEmpty()) return null
                val separator = entry.indexOf('=')
                if (separator <= 0) return null
                val key = decode(entry.substring(0, separator)) ?: return null
                val value = decode(entry.substring(separator + 1)) ?: return null
                // put returns the earlier value, so "code=A&code=B" is caught even when the
                // earlier value was empty.
                if (values.put(key, value) != null) return null
            }
            return values
        }

        /**
         * '+' decodes to a space, and a bad escape such as "%zz" throws, which becomes null.
         */
        private fun decode(value: String): String? = runCatching {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrNull()

        private val INVITE_CODE = Regex("[A-Z0-9]{8}")
    }
}
