package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.dratador.app.ui.design.GlassSurface

/** Reusable composable lambdas for the parent task list screen. */
public object ParentTasksScreenSingletons {
    /**
     * Every value here captures no state, so one instance is shared by every use and
     * recomposition; the RowScope receiver lets these fill row content such as button labels.
     */
    internal val createTaskLabel: @Composable RowScope.() -> Unit = @Composable
    {
        // Unlike the dashboard's create label, this one has no icon.
        Text("Новое")
    }

    /**
     * Plain () -> Unit, with no receiver, so it can go straight into GlassSurface's content slot
     * as noTasksItem does.
     */
    internal val noTasksText: @Composable () -> Unit = @Composable
    {
        Text("Здесь пока нет заданий")
    }

    internal val noTasksItem: @Composable LazyItemScope.() -> Unit = @Composable
    {
        // This reads noTasksText while the object initializes, and properties initialize
        // top to bottom, so that property must stay declared above this one or it is still null
        // here.
        GlassSurface(modifier = Modifier.fillMaxWidth(),
            content = noTasksText)
    }

    internal val backLabel: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Назад")
    }

    internal val cancelOpenLabel: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Отменить")
    }

    /**
     * The label promises exactly one day. Keep it in step with whatever onExtend asks for.
     */
    internal val extendLabel: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Продлить на день")
    }

    /**
     * Same text as cancelOpenLabel but a separate instance, so each call site can change
     * independently.
     */
    internal val cancelSubmittedLabel: @Composable RowScope.() -> Unit = @Composable
    {
        // Same text as cancelOpenLabel, but the same onCancel runs here on a submitted quest.
        Text("Отменить")
    }

    /**
     * This button only hands the id on; the caller collects the comment.
     */
    internal val reviseLabel: @Composable RowScope.() -> Unit = @Composable
    {
        Text("На доработку")
    }

    internal val approveLabel: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Принять")
    }
}
