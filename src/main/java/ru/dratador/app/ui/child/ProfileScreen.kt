/*
 * Renders the child's profile as a scrolling list of glass cards, with a navigation bar floating
 * over the list. ProfileScreen reads everything it shows from ProfileModel and reports every user
 * intent through onAction as a ChildAction. Its only local state is whether the logout
 * confirmation is open. One backdrop value is recorded by the list and also handed to
 * FloatingNavigation, which ties the bar to the content beneath it.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.dratador.app.ui.avatar.AvatarStack
import ru.dratador.app.ui.design.FloatingNavigation
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestDialog
import ru.dratador.app.ui.design.QuestDialogAction
import ru.dratador.app.ui.design.QuestDialogQuietAction
import ru.dratador.app.ui.design.QuestTokens
import ru.dratador.app.ui.design.recordBackdrop
import ru.dratador.app.ui.design.rememberBackdrop

@Composable
fun ProfileScreen(
    model: ProfileModel,
    onAction: (ChildAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This one instance must reach both recordBackdrop on the list and the backdrop parameter of
    // FloatingNavigation; two separate calls would leave the two unlinked.
    val hazeState = rememberBackdrop()
    // The Box draws its children in order, so the navigation bar declared after the list sits on
    // top of it. fillMaxSize lets BottomCenter pin the bar to the bottom edge of the screen.
    Box(modifier.fillMaxSize()) {
    // The bottom content padding is floatingClearance rather than a spacing token. This leaves
    // room at the end of the list so the last card can scroll clear of the bar overlaid at the
    // bottom.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("child-profile-list").recordBackdrop(hazeState),
        contentPadding = PaddingValues(
            start = QuestTokens.space4,
            top = QuestTokens.space5,
            end = QuestTokens.space4,
            bottom = QuestTokens.floatingClearance,
        ),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
    ) {
        item {
            GlassSurface(modifier = Modifier.fillMaxWidth()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(QuestTokens.space3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AvatarStack(model.avatar, Modifier.size(96.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                        Text(model.name, style = MaterialTheme.typography.titleLarge)
                        // A blank title, such as "" or "   ", is skipped entirely, so no empty
                        // styled line takes up space in the header.
                        if (model.title.isNotBlank()) {
                            Text(
                                model.title,
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.testTag("profile-title"),
                            )
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The badge and the text beside it both read model.level, so they
                            // always show the same number.
                            LevelBadge(model.level, 24.dp)
                            Text("Уровень ${model.level}", style = MaterialTheme.typography.titleMedium)
                        }
                        Text(
                            model.career,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        item {
            GlassSurface(modifier = Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
                    // Tapping the streak row asks the caller to open the STREAK info sheet.
                    // Role.Button exposes the row to accessibility services as a button.
                    StreakRow(
                        streak = model.streak,
                        modifier = Modifier.clickable(
                            role = Role.Button,
                            onClick = { onAction(ChildAction.OpenInfo(InfoSheetKind.STREAK)) },
                        ),
                    )
                    // The limit of 2 is fixed text here; freezesLeft is printed as given and is
                    // never checked against it.
                    Text("Заморозка: ${model.freezesLeft} из 2 в этом месяце")
                }
            }
        }
        item {
            // This flag lives in the item's own composition. If the item scrolls out of the
            // LazyColumn and is disposed, the flag resets to false and an open dialog closes.
            var confirmLogout by remember { mutableStateOf(false) }
            // The 48 dp minimum height keeps the touch target usable even though the button only
            // holds a short label.
            TextButton(
                onClick = { confirmLogout = true },
                modifier = Modifier.heightIn(min = 48.dp).testTag("child-logout"),
            ) { Text("Выйти") }
            if (confirmLogout) {
                // Logout is sent only from the confirm button, which clears the flag before
                // calling onAction. Dismissing the dialog and pressing "Остаться" both just reset
                // the flag.
                QuestDialog(
                    onDismiss = { confirmLogout = false },
                    confirmButton = {
                        QuestDialogAction(
                            "Выйти",
                            onClick = {
                                confirmLogout = false
                                onAction(ChildAction.Logout)
                            },
                        )
                    },
                    dismissButton = {
                        QuestDialogQuietAction("Остаться", onClick = { confirmLogout = false })
                    },
                    title = { Text("Выйти?") },
                    text = { Text("") },
                )
            }
        }
    }
    // "profile" marks this tab as selected. Any chosen destination is forwarded as Navigate,
    // including this same tab, because nothing here filters it.
    FloatingNavigation(
        destinations = childNavigation,
        selected = "profile",
        onSelect = { onAction(ChildAction.Navigate(it)) },
        backdrop = hazeState,
        modifier = Modifier.align(Alignment.BottomCenter).padding(QuestTokens.space3).fillMaxWidth(),
    )
    }
}
