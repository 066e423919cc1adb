/*
 * Detaches the given observer from the owner's lifecycle when the Compose effect is disposed,
 * ending event delivery.
 */
package ru.dratador.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverRemovalEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
