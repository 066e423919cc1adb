/*
 * Private wrapper that suspends on the updater's check and returns its result.
 */
package ru.dratador.app

import ru.dratador.app.update.AppUpdater

private suspend fun checkForRelease(updater: AppUpdater) = updater.check()
