/*
 * Draws a full-screen, scrollable page for notification routing settings: a back button, then
 * NotificationRoutingSection, with a floating navigation bar laid over the bottom. The screen
 * holds no routing state of its own. It passes the current value down and forwards each edit
 * through onChange, so the caller must supply the updated routing for a change to show.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import dev.chrisbanes.haze.HazeState

import ru.dratador.app.push.NotificationRouting
import ru.dratador.app.ui.delivery.NotificationRoutingSection
import ru.dratador.app.ui.design.FloatingNavigation
import ru.dratador.app.ui.design.QuestTokens

@Composable
fun NotificationRoutingScreen(
    routing: NotificationRouting,
    onChange: (NotificationRouting) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onNavigate: (String) -> Unit = {},
    backdrop: HazeState? = null,
) {
    // Box stacks its children, so the navigation bar draws over the scrolling column instead of
    // taking height from it.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(QuestTokens.space4)
                .testTag("notification-routing-screen"),
            verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
        ) {
            // The 48 dp minimum height keeps a tall touch target, while the zero minimum width
            // lets the button shrink to its label.
            TextButton(
                onBack,
                Modifier
                    .defaultMinSize(minWidth = 0.dp, minHeight = 48.dp)
                    .testTag("routing-back"),
            ) { Text("Назад") }
            // Whatever routing the section emits goes straight to onChange, with no checks added
            // here.
            NotificationRoutingSection(routing, onChange)
            // Empty spacer so the last content can scroll above the floating navigation
            Text("", Modifier.fillMaxWidth().padding(bottom = QuestTokens.floatingClearance))
        }
        // This is declared after the column so it draws on top. onNavigate defaults to a no-op
        // lambda.
        FloatingNavigation(childNavigation, "", onNavigate, Modifier.align(Alignment.BottomCenter).padding(QuestTokens.space3).fillMaxWidth(), backdrop)
    }
}
