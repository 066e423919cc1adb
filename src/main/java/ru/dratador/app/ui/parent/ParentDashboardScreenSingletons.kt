/*
 * Holds parent-dashboard content as composable lambdas stored in object fields, so each lambda is
 * created once, when the object is first accessed. Five supply empty-queue content for lazy list
 * items, and the rest supply row content for labels.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.QuestTokens

internal object ParentDashboardScreenSingletons {

    /**
     * The five no* values differ only in the message passed to EmptyQueue; as LazyItemScope
     * extensions they run inside a lazy list item.
     */
    internal val noReviews: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Ничего не ждёт проверки")
    }

    internal val noOverdue: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Ничего не просрочено")
    }

    internal val noUnclaimed: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Все задания разобраны")
    }

    internal val noDeadlines: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Сроков впереди нет")
    }

    internal val noWithdrawals: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Денег не просят")
    }

    /**
     * The icon has a null contentDescription, so the adjacent Text carries the meaning for
     * accessibility; the start padding of QuestTokens.space2 keeps the text off the 20 dp icon.
     */
    internal val createTaskLabel: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = QuestIcons.createQuest),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Text(
            text = "Новое задание",
            modifier = Modifier.padding(start = QuestTokens.space2)
        )
    }

    /**
     * This and the labels below are text-only RowScope content with a fixed caption and no icon.
     */
    internal val reviewLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Проверить"
        )
    }

    internal val reviseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "На доработку"
        )
    }

    internal val completeWithdrawalLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Я перевёл"
        )
    }

    internal val rejectWithdrawalLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отклонить"
        )
    }
}
