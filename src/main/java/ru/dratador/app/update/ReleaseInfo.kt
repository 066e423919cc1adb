/*
 * Parses release.json into ReleaseInfo, resolving a relative APK path against the site base, and
 * maps installed version codes to an update verdict.
 */
package ru.dratador.app.update

import org.json.JSONException
import org.json.JSONObject

data class ReleaseInfo(
  val versionCode: Int,
  val versionName: String,
  val apkUrl: String,
  val notes: String = "",
  val minSupportedCode: Int = 0,
  val releasedAt: String = "",
) {
  companion object {
    @Throws(JSONException::class)
    fun parse(json: String, baseUrl: String): ReleaseInfo {
      val source = JSONObject(json)
      // A blank or absent apkUrl falls back to "/app.apk". For example, base "site/" with
      // "/app.apk" becomes "site/app.apk".
      val rawApkUrl = source.optString("apkUrl").ifBlank { "/app.apk" }
      val apkUrl = if (rawApkUrl.startsWith("http")) {
        rawApkUrl
      } else {
        "${baseUrl.trimEnd('/')}$rawApkUrl"
      }
      return ReleaseInfo(
        versionCode = source.getInt("versionCode"),
        versionName = source.optString("versionName"),
        apkUrl = apkUrl,
        notes = source.optString("notes"),
        minSupportedCode = source.optInt("minSupported"),
        releasedAt = source.optString("releasedAt"),
      )
    }
  }
}

/**
 * Installed 5 with minSupported 6 gives REQUIRED. Installed 5 with minSupported 3 and versionCode
 * 7 gives OPTIONAL. An absent minSupported is 0.
 */
internal fun verdictFor(installedCode: Int, release: ReleaseInfo): UpdateVerdict =
  when {
    installedCode < release.minSupportedCode -> UpdateVerdict.REQUIRED
    installedCode < release.versionCode -> UpdateVerdict.OPTIONAL
    else -> UpdateVerdict.UP_TO_DATE
  }
