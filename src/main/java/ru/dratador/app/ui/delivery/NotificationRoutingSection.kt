/*
 * Renders one block per NotificationChannelKind, each with a title, a description and a row of
 * chips, one chip per NotificationDelivery. The chip drawn as selected is whatever routing.of
 * returns for that channel. A tap builds a new routing with routing.with and passes it to
 * onChange, so the highlighted chip moves only after the caller feeds that result back in as
 * routing.
 */
package ru.dratador.app.ui.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import ru.dratador.app.push.NotificationChannelKind
import ru.dratador.app.push.NotificationDelivery
import ru.dratador.app.push.NotificationRouting
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestTokens

/**
 * Выбор доставки для каждого канала уведомлений: пуш, только в приложении или не показывать.
 * Без своего состояния: выбор уходит в [onChange], показывается то, что пришло в [routing].
 */
@Composable
fun NotificationRoutingSection(
    routing: NotificationRouting,
    onChange: (NotificationRouting) -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassSurface(modifier.fillMaxWidth().testTag("notification-routing")) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space3)) {
            // Blocks appear in the enum's declaration order.
            NotificationChannelKind.entries.forEach { channel ->
                Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
                    Text(channel.title, style = MaterialTheme.typography.titleSmall)
                    Text(
                        channel.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
                        // Tapping the chip that is already selected still calls onChange, with an
                        // unchanged delivery for that channel. Test tags follow the pattern
                        // routing:<channel name>:<delivery name>, using the enum constant names.
                        NotificationDelivery.entries.forEach { delivery ->
                            FilterChip(
                                selected = routing.of(channel) == delivery,
                                onClick = { onChange(routing.with(channel, delivery)) },
                                label = { Text(deliveryLabel(delivery)) },
                                modifier = Modifier.testTag("routing:${channel.name}:${delivery.name}"),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when has to cover every NotificationDelivery, so adding a delivery constant will not compile
 * until it gets a label here.
 */
private fun deliveryLabel(delivery: NotificationDelivery): String = when (delivery) {
    NotificationDelivery.PUSH -> "Пуш"
    NotificationDelivery.IN_APP -> "В приложении"
    NotificationDelivery.SILENT -> "Не показывать"
}
