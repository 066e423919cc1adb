/*
 * Chooses between a packaged drawable and a Canvas-drawn chest for a rarity and open state.
 * ChestImage builds a key from the rarity id and state, then asks artAsset for a resource. When
 * artAsset gives null, it falls back to ChestPlaceholder. The placeholder scales every shape from
 * the canvas width and height, so it follows whatever size the caller's modifier gives.
 */
package ru.dratador.app.ui.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource

/**
 * Serve chest art for [rarity] from the drawable resources when [artAsset]
 * provides it:
 *  - "open"  = an opened chest,
 *  - "closed" = a chest still closed.
 * Without an asset a drawn placeholder fills the box instead.
 *
 * Positioning: [modifier] sizes this Box; its child fills the whole Box.
 */
@Composable
fun ChestImage(rarity: Rarity, open: Boolean, modifier: Modifier = Modifier) {
    val state = if (open) "open" else "closed"
    // Only the resource key is lowercased; for example, an id of Gold that is closed gives
    // chest_gold_closed, while the test tag below keeps the id's original case.
    val id = "chest_${rarity.id.lowercase()}_$state"
    val resId = artAsset(id)
    Box(modifier = modifier.testTag("chest-art:${rarity.id}:$state"), contentAlignment = Alignment.TopStart) {
        if (resId != null) {
            Image(
                painter = painterResource(resId),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else {
            // The placeholder gets the same open flag, so both paths show the same state.
            ChestPlaceholder(rarity, open = open, modifier = Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun ChestPlaceholder(rarity: Rarity, open: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // On a 100px-high canvas, the open body spans 46 to 88 and the open lid spans 10 to 32,
        // leaving a visible gap.
        val bodyTop = h * if (open) 0.46f else 0.38f
        val bodyHeight = h * 0.42f
        // When closed, the lid top is bodyTop minus the lid's own 0.22h height, so it rests
        // exactly on the body; on a 100px canvas it spans 16 to 38.
        val lidTop = if (open) h * 0.10f else bodyTop - h * 0.22f
        // The 0.12w inset plus the 0.76w width shared by lid and body leaves 0.12w on each side,
        // which centres them.
        val inset = w * 0.12f
        // lid
        drawRoundRect(
            color = Color(0xFF5E3C20),
            topLeft = Offset(inset, lidTop),
            size = Size(w * 0.76f, h * 0.22f),
            cornerRadius = CornerRadius(w * 0.08f)
        )
        // This trim band in the rarity colour starts 72% down the lid and is 18% of the lid's
        // height.
        drawRoundRect(
            color = rarity.frame,
            topLeft = Offset(inset, lidTop + h * 0.22f * 0.72f),
            size = Size(w * 0.76f, h * 0.22f * 0.18f),
            cornerRadius = CornerRadius(w * 0.02f)
        )
        // This band is drawn before the body, so the body paints over its lower 0.04h and only a
        // strip above the body top stays visible.
        if (open) {
            // translucent band in the rarity tint above the open body
            drawRoundRect(
                color = rarity.frame.copy(alpha = 0.45f),
                topLeft = Offset(w * 0.18f, bodyTop - h * 0.06f),
                size = Size(w * 0.64f, h * 0.10f),
                cornerRadius = CornerRadius(w * 0.04f)
            )
        }
        // body
        drawRoundRect(
            color = Color(0xFF8A5A32),
            topLeft = Offset(inset, bodyTop),
            size = Size(w * 0.76f, bodyHeight),
            cornerRadius = CornerRadius(w * 0.06f)
        )
        // This body band starts 34% down the body and is 16% of its height.
        drawRoundRect(
            color = rarity.frame,
            topLeft = Offset(inset, bodyTop + bodyHeight * 0.34f),
            size = Size(w * 0.76f, bodyHeight * 0.16f),
            cornerRadius = CornerRadius(w * 0.02f)
        )
        // hasp
        if (!open) {
            // The hasp is centred at 0.44w + 0.06w = 0.5w and starts 0.03h above bodyTop, so it
            // straddles the seam where the closed lid meets the body.
            drawRoundRect(
                color = rarity.frame,
                topLeft = Offset(w * 0.44f, bodyTop - h * 0.03f),
                size = Size(w * 0.12f, h * 0.10f),
                cornerRadius = CornerRadius(w * 0.02f)
            )
        }
    }
}
