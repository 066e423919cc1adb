/*
 * Draws a scroll hint inside a Box when the caller reports that the content can still scroll
 * forward: a full-size gradient fades the trailing edge into the surface color, and a tinted arrow
 * sits at the end edge. When there is nothing further to scroll, it draws nothing.
 */
package ru.dratador.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * While the content can still scroll forward, fades its trailing edge into the surface color
 * and shows a small forward arrow at the end.
 */
@Composable
fun BoxScope.TrailingScrollHint(canScrollForward: Boolean, modifier: Modifier = Modifier) {
    // Returning early emits no composables, so the fade and the arrow both disappear once the
    // content reaches its end.
    if (!canScrollForward) return
    val screenEdge = MaterialTheme.colorScheme.surface
    // matchParentSize fits the overlay to the Box without changing how the Box is measured. The
    // stops keep the first 82% clear, so on a 300dp-wide box only the last 54dp fades.
    Box(
        modifier
            .matchParentSize()
            .background(
                Brush.horizontalGradient(
                    0f to Color.Transparent,
                    0.82f to Color.Transparent,
                    1f to screenEdge
                )
            )
    )
    // The arrow is drawn after the gradient, so it sits on top of the faded edge.
    Icon(
        painterResource(QuestIcons.forward),
        contentDescription = "Листайте вбок",
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .padding(end = QuestTokens.space1)
            .size(18.dp),
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    )
}
