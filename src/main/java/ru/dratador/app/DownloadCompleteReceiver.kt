/*
 * Handles the system download-complete broadcast by clearing the shared downloading flag, then
 * asking the updater to install.
 */
package ru.dratador.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import ru.dratador.app.update.AppUpdater

class DownloadCompleteReceiver(
    private val updater: AppUpdater,
    private val updateDownloading: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        updateDownloading.value = false
        updater.install()
    }
}
