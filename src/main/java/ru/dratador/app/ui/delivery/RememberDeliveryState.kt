package ru.dratador.app.ui.delivery

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import ru.dratador.app.push.DeliveryEnvironment
import ru.dratador.app.push.DeliveryState

/**
 * Состояние доставки уведомлений на этом телефоне. Читается заново при каждом возвращении на
 * экран: пользователь мог поменять настройку, которую открыл из подсказки.
 */
@Composable
fun rememberDeliveryState(sdkInt: Int = Build.VERSION.SDK_INT): DeliveryState {
    val context = LocalContext.current
    // The first read happens during composition so the first frame already has a state. The keys
    // restart it if context or sdkInt changes.
    var state by remember(context, sdkInt) { mutableStateOf(DeliveryEnvironment.read(context)) }
    LifecycleResumeEffect(context, sdkInt) {
        state = DeliveryEnvironment.read(context)
        // Nothing to undo on pause; the effect only refreshes the state on resume.
        onPauseOrDispose {}
    }
    return state
}
