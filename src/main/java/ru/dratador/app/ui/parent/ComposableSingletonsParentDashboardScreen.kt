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

/**
 * Holds composable lambdas that capture no state, so each is created once and shared across
 * recompositions rather than rebuilt on every call. Anything that must read changing state cannot
 * live here.
 */
internal object `ComposableSingletons$ParentDashboardScreenKt` {

    /**
     * The LazyItemScope receiver lets these run as items inside a lazy list. The five placeholders
     * differ only in their message.
     */
    internal val `lambda$790156917`: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Ничего не ждёт проверки")
    }

    internal val `lambda$_546200738`: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Ничего не просрочено")
    }

    internal val `lambda$_1925986051`: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Все задания разобраны")
    }

    internal val `lambda$989195932`: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Сроков впереди нет")
    }

    internal val `lambda$_390589381`: @Composable LazyItemScope.() -> Unit = {
        EmptyQueue("Денег не просят")
    }

    /**
     * The icon has no content description because the text next to it already labels the row. The
     * start padding spaces the text away from the 20 dp icon.
     */
    internal val `lambda$997896117`: @Composable RowScope.() -> Unit = {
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

    internal val `lambda$2067786634`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Проверить"
        )
    }

    internal val `lambda$692243543`: @Composable RowScope.() -> Unit = {
        Text(
            text = "На доработку"
        )
    }

    internal val `lambda$986584054`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Я перевёл"
        )
    }

    internal val `lambda$1294421193`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отклонить"
        )
    }
}
