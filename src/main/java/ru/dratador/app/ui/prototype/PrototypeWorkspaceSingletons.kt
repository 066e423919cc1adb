/*
 * Holds a fixed set of Compose content lambdas. Each one is a Text with a constant string, except
 * menuIcon (an Icon), emptyContent (draws nothing) and deliveryReportSection (hands off to
 * DeliveryReport). Because they live in an object, each lambda is built once on first access and
 * the same instance is returned every time, so callers can pass them as slot arguments without
 * creating a new lambda. Values typed RowScope.() -> Unit fit row-content slots such as a
 * Material3 Button's body, while plain () -> Unit values fit other slots. The vals share no state
 * and need no call order.
 */
package ru.dratador.app.ui.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import ru.dratador.app.ui.design.QuestIcons

object PrototypeWorkspaceSingletons {
  /**
   * The RowScope receiver lets this be passed where row content is expected; the Text inside
   * ignores the receiver and just shows one fixed string.
   */
  internal val withdrawalConfirmLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
    )
  }

  internal val withdrawalDismissLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  /**
   * No receiver here: plain () -> Unit content, which suits slots such as an AlertDialog title
   * rather than a button body.
   */
  internal val withdrawalTitle: @Composable (() -> Unit) = {
    Text(
      text = "\u0417\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u044c \u0432\u044b\u0432\u043e\u0434"
    )
  }

  internal val withdrawalAmountLabel: @Composable (() -> Unit) = {
    Text(
      text = "\u0421\u0443\u043c\u043c\u0430, \u20bd"
    )
  }

  /**
   * Emits nothing, so passing it fills a non-null composable parameter while drawing no UI.
   */
  internal val emptyContent: @Composable (() -> Unit) = {
  }

  internal val starterPackTitle: @Composable (() -> Unit) = {
    Text(
      text = "\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u044b\u0439 \u043d\u0430\u0431\u043e\u0440"
    )
  }

  internal val starterPackConfirmLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c"
    )
  }

  internal val starterPackDismissLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  internal val giftTitle: @Composable (() -> Unit) = {
    Text(
      text = "\u0412\u044b\u0434\u0430\u0442\u044c \u0441\u044e\u0440\u043f\u0440\u0438\u0437"
    )
  }

  internal val giftNoteLabel: @Composable (() -> Unit) = {
    Text(
      text = "\u041f\u0430\u0440\u0430 \u0441\u043b\u043e\u0432 \u0440\u0435\u0431\u0451\u043d\u043a\u0443"
    )
  }

  /**
   * Holds the same string literal as withdrawalConfirmLabel, commentDialogConfirmLabel and
   * textDialogConfirmLabel but is a separate instance, so editing one label leaves the others
   * unchanged.
   */
  internal val inviteCodeConfirmLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
    )
  }

  internal val inviteCodeDismissLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  internal val reviseTitle: @Composable (() -> Unit) = {
    Text(
      text = "\u0427\u0442\u043e \u0434\u043e\u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c?"
    )
  }

  internal val reviseCommentLabel: @Composable (() -> Unit) = {
    Text(
      text = "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439 *"
    )
  }

  internal val commentDialogConfirmLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
    )
  }

  internal val commentDialogDismissLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  internal val rejectWithdrawalTitle: @Composable (() -> Unit) = {
    Text(
      text = "\u041f\u043e\u0447\u0435\u043c\u0443 \u043d\u0435 \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u0438\u0442\u0435?"
    )
  }

  internal val rejectWithdrawalReasonLabel: @Composable (() -> Unit) = {
    Text(
      text = "\u041f\u0440\u0438\u0447\u0438\u043d\u0430 *"
    )
  }

  internal val textDialogConfirmLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
    )
  }

  internal val textDialogDismissLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  /**
   * Calls DeliveryReport with no arguments, so what it shows here depends only on that composable
   * itself and not on anything passed from this object.
   */
  internal val deliveryReportSection: @Composable (() -> Unit) = {
    DeliveryReport(
    )
  }

  /**
   * The backticks are required because $ cannot appear in an unquoted Kotlin identifier; otherwise
   * this has the same RowScope shape as the button labels above.
   */
  internal val `lambda$_1686798342`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041d\u0430\u0437\u0430\u0434"
    )
  }

  internal val inviteButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u0442\u044c"
    )
  }

  /**
   * painterResource takes a drawable resource id, so QuestIcons.more must resolve to one;
   * contentDescription is the text accessibility services read for this otherwise wordless icon.
   */
  internal val menuIcon: @Composable (() -> Unit) = {
    Icon(
      painter = painterResource(QuestIcons.more),
      contentDescription = "\u0415\u0449\u0451"
    )
  }

  internal val rewardsMenuItem: @Composable (() -> Unit) = {
    Text(
      text = "\u041d\u0430\u0433\u0440\u0430\u0434\u044b"
    )
  }

  /**
   * Shares its literal with starterPackTitle, as giftMenuItem does with giftTitle; each pair is
   * two separate strings that must be kept matching by hand.
   */
  internal val starterPackMenuItem: @Composable (() -> Unit) = {
    Text(
      text = "\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u044b\u0439 \u043d\u0430\u0431\u043e\u0440"
    )
  }

  internal val giftMenuItem: @Composable (() -> Unit) = {
    Text(
      text = "\u0412\u044b\u0434\u0430\u0442\u044c \u0441\u044e\u0440\u043f\u0440\u0438\u0437"
    )
  }

  internal val logoutMenuItem: @Composable (() -> Unit) = {
    Text(
      text = "\u0412\u044b\u0439\u0442\u0438"
    )
  }

  internal val inviteTitle: @Composable (() -> Unit) = {
    Text(
      text = "\u041a\u043e\u0433\u043e \u0437\u043e\u0432\u0451\u043c \u0432 \u043f\u0440\u0438\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435?"
    )
  }

  internal val inviteChildNameLabel: @Composable (() -> Unit) = {
    Text(
      text = "\u0418\u043c\u044f \u0440\u0435\u0431\u0451\u043d\u043a\u0430"
    )
  }

  internal val inviteCodeTitle: @Composable (() -> Unit) = {
    Text(
      text = "\u041a\u043e\u0434 \u0433\u043e\u0442\u043e\u0432"
    )
  }
}
