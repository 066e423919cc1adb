package ru.dratador.app.ui.child

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps on the sheet so they don't reach the content behind it.
private object InfoSheetPointerTapHandler : PointerInputEventHandler {
    /**
     * The handler is a stateless object, so one shared instance serves every sheet.
     */
    override suspend fun PointerInputScope.invoke() {
        // An empty onTap still consumes each tap.
        detectTapGestures(onTap = {})
    }
}
