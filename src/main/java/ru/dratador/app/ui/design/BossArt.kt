/*
 * Draws a boss portrait in one of two ways. If artAsset finds a drawable for the face's artName,
 * it shows that picture. Otherwise it fills a circle with the face's body colour and outlines it
 * with the accent colour. The caller's modifier goes to whichever branch is drawn.
 */
package ru.dratador.app.ui.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Портрет босса недели. Если для лица есть ассет — показываем картинку, иначе
 * рисуем круг цветами из [BossFace].
 */
@Composable
fun BossPortrait(face: BossFace, modifier: Modifier = Modifier) {
    // A null result means no picture exists for this face, which selects the colour-circle branch
    // below.
    val asset = artAsset(face.artName)
    if (asset != null) {
        // The test tag uses the prefix "boss-art", unlike the "boss-shape" tag on the circle, so
        // tests can tell which branch was rendered.
        Image(
            painter = painterResource(asset),
            contentDescription = face.displayName,
            modifier = modifier.testTag("boss-art:${face.id}"),
            contentScale = ContentScale.Fit,
        )
    } else {
        // The background and border share CircleShape, so the 3.dp outline follows the filled
        // circle's edge.
        Box(
            modifier = modifier
                .background(face.body, CircleShape)
                .border(3.dp, face.accent, CircleShape)
                .testTag("boss-shape:${face.id}"),
        )
    }
}
