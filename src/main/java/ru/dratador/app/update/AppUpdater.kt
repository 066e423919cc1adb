/*
 * Checks a site's release.json for a newer build, decides whether the update is required or
 * optional, and limits prompts to one a day using a timestamp in private shared preferences. After
 * the user agrees, download() hands the APK to DownloadManager under a fixed file name in the
 * app's external downloads folder. install() reads that same file once the download has finished.
 * It opens the system installer only when the archive has this app's package name and carries
 * every signer of the installed app.
 */
package ru.dratador.app.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import ru.dratador.app.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class AppUpdater(
  private val context: Context,
  private val siteBaseUrl: String = BuildConfig.UPDATE_SITE_URL,
  private val installedVersionCode: Int = BuildConfig.VERSION_CODE,
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  private val preferences = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)

  // Returns null on any failure, whether an I/O error, a non-2xx status or a JSONException from
  // parse. A call on the main thread throws NetworkOnMainThreadException, which also ends as null.
  fun check(): ReleaseInfo? =
    runCatching {
      val connection = URL("${siteBaseUrl.trimEnd('/')}/release.json")
        .openConnection() as HttpURLConnection
      try {
        connection.connectTimeout = CHECK_TIMEOUT_MS
        connection.readTimeout = CHECK_TIMEOUT_MS
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        if (connection.responseCode !in 200..299) {
          // This early return still passes through the finally block, so the connection is
          // disconnected.
          return@runCatching null
        }
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        ReleaseInfo.parse(body, siteBaseUrl)
      } finally {
        connection.disconnect()
      }
    }.getOrNull()

  fun verdict(release: ReleaseInfo): UpdateVerdict = verdictFor(installedVersionCode, release)

  // A missing key reads as 0, so the first check is true. If the prompt was stored at time T,
  // calls before T + 86,400,000 ms return false.
  fun mayAskAgain(): Boolean {
    val last = preferences.getLong(KEY_LAST_PROMPT_AT, 0L)
    return clock() - last >= DAY_MILLIS
  }

  fun rememberAsked() {
    preferences.edit().putLong(KEY_LAST_PROMPT_AT, clock()).apply()
  }

  // Returns the DownloadManager id, or null when the service is missing or setting up or
  // enqueueing the request throws.
  fun download(release: ReleaseInfo): Long? {
    return runCatching {
      val manager = context.getSystemService(DownloadManager::class.java) ?: return null
      val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
      // Removes any earlier APK so that the fixed name read by install() is free for the new
      // download.
      File(directory, APK_NAME).delete()
      val request = DownloadManager.Request(Uri.parse(release.apkUrl))
        .setTitle("КвестКарта ${release.versionName}")
        .setDescription("Загрузка обновления")
        .setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
        )
        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, APK_NAME)
        .setMimeType(APK_MIME)
      manager.enqueue(request)
    }.getOrNull()
  }

  fun install(): Boolean {
    val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    val apk = File(directory, APK_NAME)
    // A missing file or a signer mismatch returns false, and no intent is built.
    if (!apk.exists() || !isSignedLikeInstalled(apk)) {
      return false
    }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, APK_MIME)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return runCatching {
      context.startActivity(intent)
      true
    }.getOrDefault(false)
  }

  // An empty installed signer list is rejected explicitly, because containsAll on an empty list
  // would otherwise be true.
  private fun isSignedLikeInstalled(apk: File): Boolean =
    runCatching {
      val manager = context.packageManager
      val archive = manager.getPackageArchiveInfo(apk.path, signatureFlags())
      val installed = signersOf(manager.getPackageInfo(context.packageName, signatureFlags()))
      archive != null &&
        archive.packageName == context.packageName &&
        installed.isNotEmpty() &&
        signersOf(archive).containsAll(installed)
    }.getOrDefault(false)

  @Suppress("DEPRECATION")
  private fun signatureFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      PackageManager.GET_SIGNATURES
    }

  @Suppress("DEPRECATION")
  private fun signersOf(info: PackageInfo): List<Signature> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.let {
        // With one signer, the whole certificate lineage is compared, so an archive whose rotation
        // history extends the installed one still passes.
        if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
      }?.toList().orEmpty()
    } else {
      info.signatures?.toList().orEmpty()
    }

  private companion object {
    private const val KEY_LAST_PROMPT_AT = "last_prompt_at"
    /**
     * 86,400,000 ms.
     */
    const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    private const val CHECK_TIMEOUT_MS = 8_000
    const val APK_NAME = "dratador-update.apk"
    const val APK_MIME = "application/vnd.android.package-archive"
  }
}
