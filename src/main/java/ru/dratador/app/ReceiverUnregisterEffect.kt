/*
 * Unregisters the download receiver from the app context when the effect is disposed.
 */
package ru.dratador.app

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ReceiverUnregisterEffect(
    private val scope: DisposableEffectScope,
    private val appContext: Context,
    private val receiver: DownloadCompleteReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any failure, such as the receiver not being registered.
        runCatching { appContext.unregisterReceiver(receiver) }
    }
}
