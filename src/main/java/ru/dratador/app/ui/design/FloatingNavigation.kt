/*
 * Lays the destinations out as equal-width columns in one row on a floating surface. Each column
 * has an icon and a label, tinted primary when its id equals selected. Selection is not stored
 * here: the caller passes the selected id and decides what to do with onSelect. backdrop is handed
 * to FloatingSurface unchanged.
 */
package ru.dratador.app.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState

/**
 * Плавающая нижняя навигация детских экранов на стекле [FloatingSurface]: пункт с id [selected]
 * подсвечен (пустой [selected] не подсвечивает ничего), нажатие на пункт сообщает его id в
 * [onSelect].
 */
@Composable
fun FloatingNavigation(
    destinations: List<NavigationItem>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    backdrop: HazeState? = null,
) {
    // The surface gets the optional backdrop state; with the default null, none is passed on.
    FloatingSurface(modifier.testTag("floating-navigation"), PaddingValues(QuestTokens.space1), backdrop) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Highlighting compares ids only, so two destinations sharing an id would both light
            // up and both report the same id.
            destinations.forEach { item ->
                val active = item.id == selected
                val tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                // weight(1f) gives every destination an equal share of the row, and the 48dp
                // minimum keeps each one a comfortable touch target. The padding comes after
                // selectable, so it sits inside the tappable area. Tapping the active destination
                // still calls onSelect.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = 48.dp)
                        .selectable(selected = active, role = Role.Tab, onClick = { onSelect(item.id) })
                        .padding(vertical = QuestTokens.space1)
                        .testTag("nav:${item.id}"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon is decorative, so the label text is what accessibility services
                    // announce for the tab.
                    Icon(painterResource(item.icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
                    Text(item.label, color = tint, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
