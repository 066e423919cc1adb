/*
 * Holds fixed Compose text lambdas for the family management screen, each created once so every
 * recomposition passes the same instance; RowScope receivers suit row slots such as Material3
 * button content.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FamilyManagementScreenSingletons {
    internal val backLabel: @Composable RowScope.() -> Unit = { Text("Назад") }
    /**
     * The error color is read from the surrounding MaterialTheme when the label is composed, not
     * when this object is created.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = MaterialTheme.colorScheme.error)
    }
    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = { Text("Да, удалить") }
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
    internal val familyNameTitle: @Composable () -> Unit = { Text("Название семьи") }
    internal val deleteFamilyAndAccountLabel: @Composable RowScope.() -> Unit = { Text("Удалить семью и аккаунт") }
}
