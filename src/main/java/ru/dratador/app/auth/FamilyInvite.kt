/*
 * Shows an invite's code and payload as selectable text, each next to a button that writes exactly
 * that string to the system clipboard. A line about expiry follows only when one is available.
 * Both buttons share the clipboard manager read at the top of the composable.
 */
package ru.dratador.app.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * Блок с данными приглашения и кнопками «Скопировать».
 * Код (`code`) и данные приглашения (`payload`) копируются в буфер обмена раздельно.
 */
@Composable
fun FamilyInvite(invite: Invite) {
    // Read once per composition and captured by both onClick lambdas.
    val clipboard = LocalClipboardManager.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = "Код приглашения")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text the row width left after the button, so a long value wraps
            // rather than pushing the button out of view.
            SelectionContainer(modifier = Modifier.weight(1f)) {
                Text(text = invite.code)
            }
            // The 48dp minimum height keeps the button tall enough to tap, and the test tag lets
            // UI tests find it.
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(invite.code)) },
                Modifier.defaultMinSize(minHeight = 48.dp).testTag("copy-code"),
            ) { CopyLabel() }
        }
        Text(text = "Данные приглашения")
        Row(verticalAlignment = Alignment.CenterVertically) {
            SelectionContainer(modifier = Modifier.weight(1f)) {
                Text(text = invite.payload)
            }
            // Mirrors the code row. Only the copied string and the tag differ, so tests can tell
            // the two buttons apart.
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(invite.payload)) },
                Modifier.defaultMinSize(minHeight = 48.dp).testTag("copy-payload"),
            ) { CopyLabel() }
        }
        // When inviteExpiry returns null, the expiry line is omitted entirely.
        inviteExpiry(invite.expiresAt)?.let { Text(text = "Действует до $it") }
    }
}

/** The label of both copy buttons. */
@Composable
private fun CopyLabel() {
    Text(text = "Скопировать")
}
