/*
 * Holds the date-picking labels of the task wizard as composable lambdas, each created once in
 * this object so every use receives the same instance.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Reusable composable lambdas for the task wizard screen. */
public object TaskWizardScreenSingletons {
    /**
     * The RowScope receiver only sets the lambda's type; the body uses nothing from it.
     */
    internal val clearEndDateLabel: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Без даты окончания")
    }

    internal val confirmDateLabel: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Готово")
    }

    internal val cancelDateLabel: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Отмена")
    }
}
