/*
 * Wraps the Material 3 AlertDialog with the kit's corner shape and body spacing, and supplies two
 * button composables with a 48dp minimum height for its slots. QuestDialog passes every callback
 * and slot through unchanged except three things: the text slot is wrapped in a spaced Column, the
 * shape is set, and dismissible drives both back-press and outside-tap dismissal.
 */
package ru.dratador.app.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Диалог кита: заголовок [title], текст [text] (несколько строк идут столбиком), основное
 * действие [confirmButton] и необязательное тихое [dismissButton]. Нажатие «назад» или мимо
 * диалога зовёт [onDismiss], если диалог [dismissible].
 */
@Composable
fun QuestDialog(
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    dismissible: Boolean = true,
) {
    // With dismissible false, back presses and outside taps no longer reach onDismiss, so the
    // dialog closes only when one of the caller's buttons clears the state that shows it. A null
    // text stays null, leaving AlertDialog without a text slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text?.let { body ->
            { Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) { body() } }
        },
        shape = RoundedCornerShape(QuestTokens.cardRadius),
        properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible),
    )
}

/** Основное действие диалога: заполненная кнопка не ниже 48dp. */
@Composable
fun QuestDialogAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // defaultMinSize only sets a floor, so a caller's modifier can still make the button taller.
    // enabled false greys the button out and ignores taps.
    Button(onClick = onClick, modifier = modifier.defaultMinSize(minHeight = 48.dp), enabled = enabled) { Text(text) }
}

/** Тихое действие диалога: текстовая кнопка не ниже 48dp. */
@Composable
fun QuestDialogQuietAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The text colour is set explicitly to onSurfaceVariant, overriding the TextButton's default
    // content colour so this action looks quieter than the main one.
    TextButton(onClick = onClick, modifier = modifier.defaultMinSize(minHeight = 48.dp)) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
