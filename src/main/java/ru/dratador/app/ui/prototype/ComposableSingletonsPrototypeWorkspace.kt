package ru.dratador.app.ui.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import ru.dratador.app.ui.design.QuestIcons

/**
 * Each val holds one lambda instance, created once with the object and shared by every caller, so
 * nothing is rebuilt per recomposition. None captures outer state, so each must stay free of
 * parameters and locals.
 */
object `ComposableSingletons$PrototypeWorkspaceKt` {
  /**
   * Lambdas typed with a RowScope receiver can only be passed to slots that supply a RowScope,
   * such as button content. Plain lambdas fit slots without a receiver. Changing a receiver type
   * breaks every call site.
   */
  internal val `lambda$1634867700`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
    )
  }

  /**
   * Several entries repeat the same text as separate instances. Editing one changes only the slot
   * that references it.
   */
  internal val `lambda$_650734203`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  internal val `lambda$_701823871`: @Composable (() -> Unit) = {
    Text(
      text = "\u0417\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u044c \u0432\u044b\u0432\u043e\u0434"
    )
  }

  internal val `lambda$_672631088`: @Composable (() -> Unit) = {
    Text(
      text = "\u0421\u0443\u043c\u043c\u0430, \u20bd"
    )
  }

  /**
   * The body is empty, so the slot receiving it draws nothing but still counts as provided.
   */
  internal val `lambda$734064476`: @Composable (() -> Unit) = {
  }

  internal val `lambda$2100370586`: @Composable (() -> Unit) = {
    Text(
      text = "\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u044b\u0439 \u043d\u0430\u0431\u043e\u0440"
    )
  }

  internal val `lambda$_910838643`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c"
    )
  }

  internal val `lambda$1948744606`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  internal val `lambda$_434952559`: @Composable (() -> Unit) = {
    Text(
      text = "\u0412\u044b\u0434\u0430\u0442\u044c \u0441\u044e\u0440\u043f\u0440\u0438\u0437"
    )
  }

  internal val `lambda$662136224`: @Composable (() -> Unit) = {
    Text(
      text = "\u041f\u0430\u0440\u0430 \u0441\u043b\u043e\u0432 \u0440\u0435\u0431\u0451\u043d\u043a\u0443"
    )
  }

  internal val `lambda$600935876`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
    )
  }

  internal val `lambda$_118631275`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  internal val `lambda$_686868501`: @Composable (() -> Unit) = {
    Text(
      text = "\u0427\u0442\u043e \u0434\u043e\u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c?"
    )
  }

  internal val `lambda$1693342534`: @Composable (() -> Unit) = {
    Text(
      text = "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439 *"
    )
  }

  internal val `lambda$_660978152`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
    )
  }

  internal val `lambda$690298471`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  internal val `lambda$1087877538`: @Composable (() -> Unit) = {
    Text(
      text = "\u041f\u043e\u0447\u0435\u043c\u0443 \u043d\u0435 \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u0438\u0442\u0435?"
    )
  }

  internal val `lambda$582762291`: @Composable (() -> Unit) = {
    Text(
      text = "\u041f\u0440\u0438\u0447\u0438\u043d\u0430 *"
    )
  }

  internal val `lambda$198699151`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
    )
  }

  internal val `lambda$1695410462`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  /**
   * DeliveryReport is called with no arguments, so it can only rely on its own defaults or ambient
   * values.
   */
  internal val `lambda$_704434581`: @Composable (() -> Unit) = {
    DeliveryReport(
    )
  }

  internal val `lambda$_1686798342`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041d\u0430\u0437\u0430\u0434"
    )
  }

  internal val `lambda$_246234849`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u0442\u044c"
    )
  }

  /**
   * The content description is the only label accessibility services get for this icon, since no
   * visible text accompanies it.
   */
  internal val `lambda$1026138086`: @Composable (() -> Unit) = {
    Icon(
      painter = painterResource(QuestIcons.more),
      contentDescription = "\u0415\u0449\u0451"
    )
  }

  internal val `lambda$545104851`: @Composable (() -> Unit) = {
    Text(
      text = "\u041d\u0430\u0433\u0440\u0430\u0434\u044b"
    )
  }

  internal val `lambda$_1602584310`: @Composable (() -> Unit) = {
    Text(
      text = "\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u044b\u0439 \u043d\u0430\u0431\u043e\u0440"
    )
  }

  internal val `lambda$1809417228`: @Composable (() -> Unit) = {
    Text(
      text = "\u0412\u044b\u0434\u0430\u0442\u044c \u0441\u044e\u0440\u043f\u0440\u0438\u0437"
    )
  }

  internal val `lambda$12196631`: @Composable (() -> Unit) = {
    Text(
      text = "\u0412\u044b\u0439\u0442\u0438"
    )
  }

  internal val `lambda$_301989393`: @Composable (() -> Unit) = {
    Text(
      text = "\u041a\u043e\u0433\u043e \u0437\u043e\u0432\u0451\u043c \u0432 \u043f\u0440\u0438\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435?"
    )
  }

  internal val `lambda$40326346`: @Composable (() -> Unit) = {
    Text(
      text = "\u0418\u043c\u044f \u0440\u0435\u0431\u0451\u043d\u043a\u0430"
    )
  }

  internal val `lambda$_74474618`: @Composable (() -> Unit) = {
    Text(
      text = "\u041a\u043e\u0434 \u0433\u043e\u0442\u043e\u0432"
    )
  }
}
