/*
 * Draws a short label in the theme's primary colour and labelLarge style, handing the caller's
 * modifier straight to the Text.
 */
package ru.dratador.app.ui.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Надстрочник: короткая метка цвета primary над основным текстом. */
@Composable
fun QuestEyebrow(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
}
