/*
 * Draws avatars from drawable resources. AvatarStack sanitizes a look through ProofCatalog, gets
 * its layers and stacks one full-size image per resolvable layer in a Box, with later layers drawn
 * on top. AvatarItemImage shows a single item's thumbnail. Test tags name each layer or item so
 * tests can find them.
 */
package ru.dratador.app.ui.avatar

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.dratador.app.ui.design.AvatarItem
import ru.dratador.app.ui.design.AvatarLook
import ru.dratador.app.ui.design.ProofCatalog

@Composable
fun AvatarStack(
    look: AvatarLook,
    modifier: Modifier = Modifier,
    contentDescription: String = "\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436",
) {
    val safeLook = ProofCatalog.sanitize(look)
    val layers = ProofCatalog.layersFor(safeLook)
    // Descendants are merged and no layer has a description of its own, so the stack is announced
    // as one element.
    Box(modifier.semantics(mergeDescendants = true) { this.contentDescription = contentDescription }) {
        layers.forEach { item ->
            val drawable = AvatarDrawables.resolve(item, safeLook.skinId)
            if (drawable != null) {
                Image(
                    painter = painterResource(drawable),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().testTag("avatar:${item.layer.name}:${item.id}"),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

@Composable
fun AvatarItemImage(
    item: AvatarItem,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // Items without a thumbnail render nothing.
    val drawable = AvatarDrawables.thumbnail(item) ?: return
    Image(
        painter = painterResource(drawable),
        contentDescription = contentDescription ?: item.displayName,
        modifier = modifier.testTag("item-image:${item.id}"),
        contentScale = ContentScale.Fit,
    )
}
