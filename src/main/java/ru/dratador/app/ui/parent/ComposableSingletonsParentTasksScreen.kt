package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.dratador.app.ui.design.GlassSurface

/** Reusable composable lambdas for the parent task list screen. */
public object `ComposableSingletons$ParentTasksScreenKt` {
    /**
     * Every value here captures no state, so one instance is shared by every use and
     * recomposition; the RowScope receiver lets these fill row content such as button labels.
     */
    internal val `lambda$214803433`: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Новое")
    }

    internal val `lambda$198106127`: @Composable () -> Unit = @Composable
    {
        Text("Здесь пока нет заданий")
    }

    internal val `lambda$107485934`: @Composable LazyItemScope.() -> Unit = @Composable
    {
        // This reads `lambda$198106127` while the object initializes, and properties initialize
        // top to bottom, so that property must stay declared above this one or it is still null
        // here.
        GlassSurface(modifier = Modifier.fillMaxWidth(),
            content = `lambda$198106127`)
    }

    internal val `lambda$-289169789`: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Назад")
    }

    internal val `lambda$-743934706`: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Отменить")
    }

    internal val `lambda$1521447538`: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Продлить на день")
    }

    /**
     * Same text as `lambda$-743934706` but a separate instance, so each call site can change
     * independently.
     */
    internal val `lambda$-568328763`: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Отменить")
    }

    internal val `lambda$574018822`: @Composable RowScope.() -> Unit = @Composable
    {
        Text("На доработку")
    }

    internal val `lambda$-1631172173`: @Composable RowScope.() -> Unit = @Composable
    {
        Text("Принять")
    }
}
