@file:JvmName("QuestTokensKt")

package ru.dratador.app.ui.design

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf

/** Whether motion should be reduced. Defaults to false. */
val LocalReducedMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Whether the floating header is shown, as state a screen can read and write. Defaults to false. */
val localFloatingHeaderHeight: ProvidableCompositionLocal<MutableState<Boolean>> =
    staticCompositionLocalOf { mutableStateOf(false) }
