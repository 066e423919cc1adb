/*
 * Keeps six Text lambdas as single shared instances in an object, each showing one constant
 * string. Four take a RowScope receiver for button-style row content and two are plain () -> Unit
 * content. Nothing here holds state or depends on call order.
 */
package ru.dratador.app.ui.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SubmissionDialogsSingletons {
  internal val submitConfirmLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u0421\u0434\u0430\u0442\u044c"
    )
  }

  /**
   * Repeats the literal used by the dismiss labels in PrototypeWorkspaceSingletons; each copy is
   * its own instance, so changing one does not change the others.
   */
  internal val submitDismissLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0442\u043c\u0435\u043d\u0430"
    )
  }

  internal val submitDialogTitle: @Composable (() -> Unit) = {
    Text(
      text = "\u0421\u0434\u0430\u0442\u044c \u0437\u0430\u0434\u0430\u043d\u0438\u0435"
    )
  }

  internal val approveLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041e\u0434\u043e\u0431\u0440\u0438\u0442\u044c"
    )
  }

  internal val reviseLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\u041d\u0430 \u0434\u043e\u0440\u0430\u0431\u043e\u0442\u043a\u0443"
    )
  }

  internal val reviewDialogTitle: @Composable (() -> Unit) = {
    Text(
      text = "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0437\u0430\u0434\u0430\u043d\u0438\u044f"
    )
  }
}
