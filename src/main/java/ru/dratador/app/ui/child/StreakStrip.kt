/*
 * Renders a child-facing streak indicator as one composable, laid out as a column. Its top row
 * puts an optional label on the left and the dot strip on the right. A fixed caption sits below
 * that row. All colours come from the current MaterialTheme, so the strip follows light and dark
 * themes without extra parameters.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.dratador.app.ui.design.QuestTokens

/**
 * Лента «дней подряд»: из 7 точек закрашено столько, сколько дней длится
 * серия (не больше 7). Закрашенные точки прижаты вправо, сегодняшний
 * день — последняя точка, она крупнее и обведена.
 */
@Composable
fun StreakRow(streak: Int, modifier: Modifier = Modifier, showLabel: Boolean = true) {
    // Всегда рисуем ровно 7 точек — чтобы лента визуально «не терялась».
    val totalDots = 7
    // Clamping keeps the dot count in range: streak 10 fills 7 dots, and streak -2 fills none.
    val filled = streak.coerceIn(0, totalDots)
    // Unfilled dots use a faint onSurface tint, so they stay visible on any theme background.
    val empty = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)
    val fill = MaterialTheme.colorScheme.primary

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space1),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showLabel) {
                // The label shows the raw streak, not the clamped one, so streak 10 reads 10 while
                // only 7 dots fill.
                Text("Серия: $streak дней")
            } else {
                // Пустой Box вместо текста — чтобы лента осталась у правого края
                Box(Modifier)
            }

            // The test tag lets UI tests find the dot row.
            Row(
                modifier = Modifier.testTag("streak-strip"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (i in 0 until totalDots) {
                    // A dot fills when it is among the last `filled` positions: with filled = 3
                    // the threshold is 4, so dots 4, 5 and 6 fill.
                    val isFilled = i >= totalDots - filled
                    // Today is always index 6, whatever the streak, so streak 0 still shows a
                    // bordered but empty last dot.
                    val isToday = i == totalDots - 1
                    Box(
                        modifier = Modifier
                            .size(if (isToday) 18.dp else 14.dp)
                            .background(
                                color = if (isFilled) fill else empty,
                                shape = CircleShape,
                            )
                            .then(
                                if (isToday)
                                    Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), CircleShape)
                                else
                                    Modifier,
                            ),
                    )
                }
            }
        }

        // The caption is drawn even when showLabel is false.
        Text(
            text = "последние 7 дней, справа сегодня",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
