/*
 * Draws a fixed-height wallet card whose gradient and optional artwork are picked by cardId, with
 * a balance block and withdraw button on the left and an avatar on the right. The card, the
 * withdraw button and the avatar each send their taps to a separate callback from the caller, and
 * the composable keeps no state of its own.
 */
package ru.dratador.app.ui.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import ru.dratador.app.ui.avatar.AvatarStack

/**
 * The home wallet card: balance, masked card number, the withdraw action and the player's
 * avatar. Taps on the card and on the avatar go to the host screen's callbacks.
 */
@Composable
fun BalanceCard(
    balance: String,
    suffix: String,
    avatar: AvatarLook,
    onAvatarClick: () -> Unit,
    onWithdraw: () -> Unit,
    modifier: Modifier = Modifier,
    cardId: String = "card_01",
    onCardClick: () -> Unit = {},
) {
    // The style's gradient fills the whole card as its background, behind any artwork.
    val style = BankCards.styleOf(cardId)
    val art = artAsset(cardId)
    // Clip comes before background in the chain, so the gradient and the content, artwork
    // included, are drawn inside the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(210.dp)
            .clickable(role = Role.Button, onClick = onCardClick)
            .testTag("balance-card")
            .clip(RoundedCornerShape(QuestTokens.cardRadius))
            .background(Brush.linearGradient(style.gradient)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Artwork for cards that have an asset; the others show only the gradient.
        art?.let { artRes ->
            Image(
                painter = painterResource(id = artRes),
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .testTag("card-art:$cardId"),
                contentScale = ContentScale.Crop,
            )
        }

        // The Row comes after the image in the Box, so the text and avatar are drawn over the
        // artwork. The space5 padding insets them from every edge of the 210dp card.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(QuestTokens.space5),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight gives this column whatever width is left once the 112dp avatar is
            // measured. SpaceBetween keeps the balance block at the top and the withdraw button at
            // the bottom.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(balance, style = MaterialTheme.typography.headlineMedium, color = QuestTokens.onCard)
                    // With suffix "4821" this reads "•••• 4821", so only the digits the caller
                    // passes are shown.
                    Text("•••• $suffix", color = QuestTokens.onCardMuted)
                }
                // The button takes its own taps, so pressing it calls onWithdraw rather than
                // onCardClick.
                TextButton(
                    onClick = onWithdraw,
                    content = BalanceCardSingletons.withdrawButtonLabel,
                )
            }
            // The avatar's own clickable receives taps inside its 112dp strip, so those go to
            // onAvatarClick instead of the card's handler.
            AvatarStack(
                look = avatar,
                modifier = Modifier.fillMaxHeight().width(112.dp).clickable(onClick = onAvatarClick),
            )
        }
    }
}
