/*
 * Lists the phone's notification delivery checks in one column, built by deliveryChecks from the
 * remembered delivery state. Each check shows a title, its consequence and an optional
 * instruction. A check becomes tappable only when it carries a setting and its status is not OK; a
 * tap passes that setting, with the current context, to DeliveryEnvironment.open.
 */
package ru.dratador.app.ui.prototype

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.dratador.app.push.DeliveryEnvironment
import ru.dratador.app.push.DeliveryStatus
import ru.dratador.app.push.deliveryChecks
import ru.dratador.app.ui.delivery.rememberDeliveryState

/**
 * How notifications reach this phone: every delivery check with its status; a blocked one with a
 * system setting opens it on tap. Reads everything itself, so it is called with no arguments.
 */
@Composable
fun DeliveryReport() {
    val context = LocalContext.current
    val checks = deliveryChecks(rememberDeliveryState())
    Column(Modifier.fillMaxWidth().testTag("delivery-report"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        checks.forEach { check ->
            val setting = check.setting?.takeIf { check.status != DeliveryStatus.OK }
            // An OK check, or one without a setting, gets the bare Modifier, so taps on it do
            // nothing.
            Column(if (setting == null) Modifier else Modifier.clickable { DeliveryEnvironment.open(context, setting) }) {
                // Only a BLOCKED title turns the error colour. Any other status that is not OK
                // keeps onSurface, yet it can still be tappable.
                Text(
                    check.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (check.status == DeliveryStatus.BLOCKED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
                Text(check.consequence, style = MaterialTheme.typography.bodySmall)
                // A blank instruction adds no third line, so no empty Text takes up space.
                if (check.instruction.isNotBlank()) Text(check.instruction, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
