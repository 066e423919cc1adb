/*
 * Draws the child's character-choice step of the sign-in flow. It reads the selection from the
 * given state and sends picks, submit, retry and back actions to the view model. Two cards are
 * built with the same arguments, stacked in a column or side by side in a row depending on the
 * system font scale. Each card renders a starter avatar for its id and shows whether it is
 * selected through colour, border, a check mark and accessibility semantics.
 */
package ru.dratador.app.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.dratador.app.ui.avatar.AvatarStack
import ru.dratador.app.ui.design.AvatarLook

@Composable
fun ChildCharacterScreen(
    viewModel: AuthFlowViewModel,
    state: AuthFlowState.ChildCharacter,
    loading: Boolean,
    error: AuthFlowState.Error? = null
) {
    // At a font scale of 1.3 this is true and the cards stack vertically; at 1.0 they sit side by
    // side.
    val largeFont = LocalDensity.current.fontScale >= 1.2f
    // Retry is offered only while an error is shown and the view model also permits it.
    val canRetry = error != null && viewModel.canRetry
    // A blank name such as "  " trims to empty and becomes null, so the title falls back to the
    // generic wording.
    val childName = state.childName.trim().ifEmpty { null }
    AuthScaffold(
        title = childName?.let { "$it, выбери героя" } ?: "Выбери героя",
        eyebrow = "Последний шаг",
        progress = 2,
        progressOf = CHILD_STEPS,
        error = error?.message
    ) {
        // Large font scale stacks the cards vertically in a compact layout
        if (largeFont) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The id string is compared with selectedCharacterId, passed to selectCharacter
                // and used for the avatar look, so all three must use the same value.
                CharacterCard("girl", "Искательница кристаллов", "Искательница кристаллов", compact = true, state.selectedCharacterId == "girl", Modifier.fillMaxWidth()) {
                    viewModel.selectCharacter("girl")
                }
                CharacterCard("boy", "Хранитель карты", "Хранитель карты", compact = true, state.selectedCharacterId == "boy", Modifier.fillMaxWidth()) {
                    viewModel.selectCharacter("boy")
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split the row width evenly between the two cards.
                CharacterCard("girl", "Искательница кристаллов", "Искательница кристаллов", compact = false, state.selectedCharacterId == "girl", Modifier.weight(1f)) {
                    viewModel.selectCharacter("girl")
                }
                CharacterCard("boy", "Хранитель карты", "Хранитель карты", compact = false, state.selectedCharacterId == "boy", Modifier.weight(1f)) {
                    viewModel.selectCharacter("boy")
                }
            }
        }
        Text("Героя и одежду можно будет менять позже.", color = Color.White.copy(alpha = .72f))
        // Loading takes priority over retry in the label. The button stays disabled until a
        // character is picked, and canRetry decides at composition whether a click calls retry or
        // submitCharacter.
        AuthPrimaryButton(
            label = when {
                loading -> "Открываем портал…"
                canRetry -> "Повторить"
                else -> "Начать приключение"
            },
            loading = loading,
            enabled = state.selectedCharacterId != null,
            onClick = if (canRetry) viewModel::retry else viewModel::submitCharacter
        )
        // Leaves this step through the view model's back action.
        AuthQuietAction("Назад", viewModel::back)
    }
}

/**
 * Renders one selectable hero card. The id chooses the avatar look, the caller supplies sizing
 * through the modifier, and onClick is called on every tap, even when the card is already
 * selected.
 */
@Composable
private fun CharacterCard(
    id: String,
    contentDescription: String,
    title: String,
    compact: Boolean,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The radio-button role together with the selected flag lets accessibility services announce
    // the card as an option and report its state.
    Surface(
        modifier = modifier
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected },
        shape = RoundedCornerShape(22.dp),
        color = if (selected) Color(0xFF3E326E) else Color.White.copy(alpha = .08f),
        border = BorderStroke(if (selected) 3.dp else 1.dp, if (selected) Color(0xFF37E6D1) else Color.White.copy(alpha = .2f))
    ) {
        // Compact cards put a fixed 92 by 116 dp avatar beside the title; regular cards place a
        // full-width 190 dp avatar above it.
        if (compact) {
            Row(
                Modifier.fillMaxWidth().padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarStack(
                    look = AvatarLook.starterOf(id),
                    modifier = Modifier.width(92.dp).height(116.dp),
                    contentDescription = contentDescription
                )
                // The check mark prefix shows the selection in text as well as through colour.
                Text(if (selected) "✓ $title" else title, color = Color.White, fontWeight = FontWeight.Bold)
            }
        } else {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AvatarStack(
                    look = AvatarLook.starterOf(id),
                    modifier = Modifier.fillMaxWidth().height(190.dp),
                    contentDescription = contentDescription
                )
                Text(if (selected) "✓ $title" else title, color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
