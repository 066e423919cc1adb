package ru.dratador.app.ui.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource

/**
 * BackgroundSurface: a full-size background for the scene [id].
 *  - [Backgrounds.styleOf] gives the per-scene gradient that is always painted
 *    as the base layer;
 *  - the scene's artwork (see [artAsset]) is painted over the gradient only
 *    when one exists for that scene;
 *  - [content] is drawn on top.
 */
@Suppress("FunctionName")
@Composable
fun BackgroundSurface(
    id: String,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val art = artAsset(id)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(Backgrounds.styleOf(id).gradient)),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no artwork for this id, only the gradient shows behind content.
        if (art != null) {
            // matchParentSize sizes the image to the box without letting the image affect the
            // box's own size.
            Image(
                painter = painterResource(art),
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .testTag("scene-art:$id"),
                // Anchor the artwork to the top and crop to fill the box.
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
            )
        }
        // Box draws later children over earlier ones, so content must stay after the artwork to
        // appear on top of it.
        content()
    }
}
