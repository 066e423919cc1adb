@file:JvmName("ReleaseInfoKt")

package ru.dratador.app.update

internal fun verdictFor(installedCode: Int, release: ReleaseInfo): UpdateVerdict =
  when {
    installedCode < release.minSupportedCode -> UpdateVerdict.REQUIRED
    installedCode < release.versionCode -> UpdateVerdict.OPTIONAL
    else -> UpdateVerdict.UP_TO_DATE
  }
