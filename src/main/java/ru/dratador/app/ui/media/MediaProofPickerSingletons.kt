/*
 * Holds row-scoped label lambdas as object properties, so each is created once and every caller
 * reuses the same instance.
 */
package ru.dratador.app.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("unused")
object MediaProofPickerSingletons
{
    internal val takePhotoLabel: @Composable RowScope.() -> Unit = { Text("Снять фото") }

    internal val fromGalleryLabel: @Composable RowScope.() -> Unit = { Text("Из галереи") }

    internal val videoLabel: @Composable RowScope.() -> Unit = { Text("Видео") }

    // This label is only a multiplication-sign glyph.
    internal val removeLabel: @Composable RowScope.() -> Unit = { Text("×") }

    internal val retryUploadLabel: @Composable RowScope.() -> Unit = { Text("Повторить загрузку") }

    // Unlike the other labels, this one is always white and does not take the surrounding content
    // color.
    internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть", color = Color.White) }
}
