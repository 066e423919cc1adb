package ru.dratador.app.auth

/**
 * Reads the invite code from a scanned QR text: an invite link (https://<host>/join?code=… for the
 * invite host, or dratador://join?code=…) as AuthLinkRouter reads it. Other texts give null.
 */
internal class QrInviteDecoder(private val host: String) {
    /**
     * Surrounding whitespace is trimmed first; only a JoinChild command yields a code.
     */
    fun decode(text: String): String? =
        (AuthLinkRouter.parse(text.trim(), host) as? AuthLinkCommand.JoinChild)?.code
}
