/*
 * Closes the session controller when the owning Compose effect is disposed.
 */
package ru.dratador.app

import androidx.compose.runtime.DisposableEffectResult

import ru.dratador.app.auth.SessionController

class SessionCloseEffect(private val controller: SessionController) : DisposableEffectResult {
    override fun dispose() = controller.close()
}
