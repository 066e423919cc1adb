/*
 * Shows the parent's screen once an invite exists. It draws a QR image of the invite link, the
 * code and link as text, an expiry line when one is available, and actions to share, copy or move
 * on. All displayed values come from state.invite. The QR bitmap is built once per link, and
 * sharing falls back to an Android share chooser unless the caller passes onShare.
 */
package ru.dratador.app.auth

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun InviteReadyScreen(
    viewModel: AuthFlowViewModel,
    state: AuthFlowState.InviteReady,
    onShare: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val density = LocalDensity.current
    // A font scale of 1.2 or more counts as large text, and the QR image height then drops from
    // 220dp to 164dp.
    val largeText = density.fontScale >= 1.2f
    val invite = state.invite
    // Encoding fills 640 × 640 = 409,600 pixels, so keying remember on the link means this runs
    // again only when the link changes, not on every recomposition.
    val qr = remember(invite.link) { invite.link.qrBitmap() }
    // A caller-supplied onShare takes priority. Otherwise the link is sent as plain text through
    // an ACTION_SEND chooser, and the lambda is kept per context.
    val share = onShare ?: remember(context) {
        { link: String ->
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, link),
                    "Поделиться приглашением",
                ),
            )
        }
    }

    AuthScaffold(
        title = "Приглашение готово",
        eyebrow = invite.childName,
        progress = 5,
        progressOf = PARENT_STEPS,
    ) {
        // QR стоит белой карточкой на тёмном фоне.
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = Color.White) {
            Image(
                bitmap = qr.asImageBitmap(),
                contentDescription = "QR-код приглашения для ${invite.childName}",
                modifier = Modifier
                    .padding(18.dp)
                    .fillMaxWidth()
                    .height(if (largeText) 164.dp else 220.dp),
                contentScale = ContentScale.Fit,
            )
        }

        Text(invite.code, color = Color.White, fontWeight = FontWeight.Bold)
        Text(invite.link, color = Color.White.copy(alpha = 0.72f))
        Text(
            text = "Дальше — на устройстве ребёнка: пусть ${invite.childName.ifBlank { "он" }} " +
                "откроет КвестКарту, выберет «Я ребёнок» и введёт этот код или отсканирует QR.",
            modifier = Modifier.testTag("invite-next-step"),
            color = Color.White.copy(alpha = 0.72f),
        )
        // The expiry line appears only when inviteExpiry returns a non-null value.
        inviteExpiry(invite.expiresAt)?.let { expiry ->
            Text("Действует до $expiry", color = Color.White.copy(alpha = 0.72f))
        }

        // Sharing hands over the link, not the short code, while the buttons below copy either
        // one.
        AuthPrimaryButton(label = "Поделиться приглашением", onClick = { share(invite.link) })

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(invite.code)) },
                modifier = Modifier.weight(1f).testTag("copy-code"),
            ) {
                Text("Скопировать код")
            }
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(invite.link)) },
                modifier = Modifier.weight(1f).testTag("copy-payload"),
            ) {
                Text("Скопировать ссылку")
            }
        }
        // This is the one place the screen calls into the view model.
        AuthQuietAction("Перейти в КвестКарту", { viewModel.skipChildSetup() })
    }
}

/**
 * The same size is used for width and height, so the bitmap is always square.
 */
private fun String.qrBitmap(size: Int = 640): Bitmap {
    val matrix = QRCodeWriter().encode(this, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        for (x in 0 until size) {
            // Pixels are stored row by row at index y * size + x; for size 640, x = 3 and y = 2
            // land at 1283. Set modules become opaque black and all others opaque white. The toInt
            // calls are needed because these hex literals exceed Int range and are Long in Kotlin.
            pixels[(y * size) + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }

    // The pixel array holds exactly size × size ARGB values, matching the width and height passed
    // here.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
