/*
 * Draws a shop item's picture. Items whose id is in ProofCatalog are handed to AvatarItemImage.
 * BACKGROUND and CARD items get a rounded box filled with their style gradient, plus the art from
 * artAsset on top when it exists. Any other item gets a neutral surfaceVariant box with a small
 * medal icon. The avatar image and the art image carry the test tag "cosmetic-art:<id>", but the
 * medal icon does not.
 */
package ru.dratador.app.ui.child

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.dratador.app.auth.Cosmetic
import ru.dratador.app.ui.avatar.AvatarItemImage
import ru.dratador.app.ui.design.BankCards
import ru.dratador.app.ui.design.Backgrounds
import ru.dratador.app.ui.design.ProofCatalog
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.design.QuestTokens
import ru.dratador.app.ui.design.artAsset

/**
 * Изображение предмета лавки: предмет из [ProofCatalog] рисуется как предмет аватара;
 * фон и карта — градиент стиля из [Backgrounds]/[BankCards] с артом поверх, если он есть.
 * Без арта — нейтральный значок-заглушка.
 */
@Composable
fun CosmeticArt(item: Cosmetic, modifier: Modifier = Modifier) {
    // The lookup scans the catalog by id on every composition and takes the first match.
    val proof = ProofCatalog.items.firstOrNull { it.id == item.id }
    if (proof != null) {
        AvatarItemImage(proof, modifier.testTag("cosmetic-art:${item.id}"))
        // Returning early keeps the rounded gradient box from wrapping the avatar image.
        return
    }
    // A kind other than BACKGROUND or CARD gives null, which also skips the art lookup, so a TITLE
    // always gets the placeholder.
    val gradient = when (item.kind) {
        "BACKGROUND" -> Backgrounds.styleOf(item.id).gradient
        "CARD" -> BankCards.styleOf(item.id).gradient
        else -> null
    }
    val shape = RoundedCornerShape(QuestTokens.space2)
    // artAsset can return null even for a gradient kind; the gradient then shows with the medal
    // icon on it.
    val art = if (gradient != null) artAsset(item.id) else null
    // Because of clip, the children are cut to the rounded corners as well, not only the
    // background.
    val base = if (gradient != null) {
        modifier
            .clip(shape)
            .background(Brush.linearGradient(gradient), shape)
    } else modifier
        .clip(shape)
        .background(MaterialTheme.colorScheme.surfaceVariant, shape)
    Box(modifier = base, contentAlignment = Alignment.Center) {
        if (art != null) {
            // Crop with TopCenter fills the whole box, so when the aspect ratios differ only the
            // sides or the bottom are trimmed.
            Image(
                painter = painterResource(art),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("cosmetic-art:${item.id}"),
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
            )
        } else Icon(painter = painterResource(QuestIcons.medal), contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
