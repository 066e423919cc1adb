/*
 * Provides fixed Russian text composables for the rewards screen. Each is kept as one shared
 * lambda, so every recomposition receives the same instance, and its receiver type decides which
 * slot it fits.
 */
package ru.dratador.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RewardsScreenSingletons {
  /**
   * The RowScope receiver matches button content slots; every RowScope label below follows the
   * same pattern.
   */
  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("Назад")
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
   */
  internal val pendingTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Ждут выдачи", style = MaterialTheme.typography.titleLarge)
  }

  internal val fulfilLabel: @Composable RowScope.() -> Unit = {
    Text("Выдал")
  }

  internal val rejectLabel: @Composable RowScope.() -> Unit = {
    Text("Отклонить")
  }

  internal val rewardsTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Что можно обменять", style = MaterialTheme.typography.titleLarge)
  }

  internal val editLabel: @Composable RowScope.() -> Unit = {
    Text("Изменить")
  }

  internal val addRewardLabel: @Composable RowScope.() -> Unit = {
    Text("Добавить награду")
  }

  /**
   * This has the same text as rejectLabel but is a separate instance, so editing one leaves the
   * other unchanged.
   */
  internal val confirmRejectLabel: @Composable RowScope.() -> Unit = {
    Text("Отклонить")
  }

  internal val cancelRejectLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  /**
   * With no receiver, this fits slots such as a dialog title or a text field label.
   */
  internal val rejectDialogTitle: @Composable () -> Unit = {
    Text("Отклонить обмен")
  }

  internal val reasonLabel: @Composable () -> Unit = {
    Text("Почему")
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal val cancelEditLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val titleLabel: @Composable () -> Unit = {
    Text("Название")
  }

  internal val descriptionLabel: @Composable () -> Unit = {
    Text("Описание")
  }

  internal val priceLabel: @Composable () -> Unit = {
    Text("Цена в кристаллах")
  }

  /**
   * The text says an empty field means unlimited, but nothing here enforces that.
   */
  internal val stockLabel: @Composable () -> Unit = {
    Text("Сколько раз (пусто — сколько угодно)")
  }
}
