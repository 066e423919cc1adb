package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds each constant Compose lambda once, so every recomposition reuses the same instance and the
 * slots that take them can be skipped when nothing else changes.
 */
internal object `ComposableSingletons$RewardsScreenKt` {
  /**
   * Receiver types follow the slot each lambda fills: RowScope for button content, LazyItemScope
   * for list items, none for plain text slots.
   */
  internal val `lambda$1571289185`: @Composable RowScope.() -> Unit = {
    Text("Назад")
  }

  internal val `lambda$-1390399408`: @Composable LazyItemScope.() -> Unit = {
    Text("Ждут выдачи", style = MaterialTheme.typography.titleLarge)
  }

  internal val `lambda$192187119`: @Composable RowScope.() -> Unit = {
    Text("Выдал")
  }

  internal val `lambda$1891720252`: @Composable RowScope.() -> Unit = {
    Text("Отклонить")
  }

  internal val `lambda$728220683`: @Composable LazyItemScope.() -> Unit = {
    Text("Что можно обменять", style = MaterialTheme.typography.titleLarge)
  }

  internal val `lambda$-1181719242`: @Composable RowScope.() -> Unit = {
    Text("Изменить")
  }

  internal val `lambda$2028547258`: @Composable RowScope.() -> Unit = {
    Text("Добавить награду")
  }

  internal val `lambda$-2035810720`: @Composable RowScope.() -> Unit = {
    Text("Отклонить")
  }

  /**
   * Same text as the other cancel label, kept as a separate instance per call site.
   */
  internal val `lambda$-1211571919`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val `lambda$369017645`: @Composable () -> Unit = {
    Text("Отклонить обмен")
  }

  internal val `lambda$-380967364`: @Composable () -> Unit = {
    Text("Почему")
  }

  internal val `lambda$-1999718544`: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal val `lambda$-525588801`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val `lambda$1324870420`: @Composable () -> Unit = {
    Text("Название")
  }

  internal val `lambda$-876853301`: @Composable () -> Unit = {
    Text("Описание")
  }

  internal val `lambda$-1237313012`: @Composable () -> Unit = {
    Text("Цена в кристаллах")
  }

  /**
   * An empty field here means no limit on how many times the reward can be exchanged.
   */
  internal val `lambda$-1597772723`: @Composable () -> Unit = {
    Text("Сколько раз (пусто — сколько угодно)")
  }
}
