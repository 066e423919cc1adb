/*
 * Holds the notification settings screen's fixed Compose text lambdas, each allocated once so
 * callers reuse the same instance across recompositions.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NotificationSettingsScreenSingletons {
    /**
     * Emits no UI, for a composable slot that should render nothing.
     */
    internal val emptyContent: @Composable () -> Unit = {}
    internal val backLabel: @Composable RowScope.() -> Unit = { Text("Назад") }
    internal val quietHoursFromLabel: @Composable () -> Unit = { Text("Тихие часы с") }
    internal val quietHoursToLabel: @Composable () -> Unit = { Text("Тихие часы до") }
    internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }
    internal val manageFamilyLabel: @Composable RowScope.() -> Unit = { Text("Управление семьёй") }
}
