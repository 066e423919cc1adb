package ru.dratador.app.update

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.runtime.mutableStateOf
import backend.BackendStandIn
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dratador.app.DownloadCompleteReceiver
import ru.dratador.app.forgetFileProviderRoots

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val site = BackendStandIn.start(0)
    private var now = 1_000_000_000L
    private val updater = AppUpdater(context, site.baseUrl(), clock = { now })

    @After fun stop() {
        site.stop()
        forgetFileProviderRoots()
    }

    private fun release(code: Int, minSupported: Int = 0) =
        site.setRelease(JSONObject().put("versionCode", code).put("versionName", "0.$code").put("minSupported", minSupported))

    // The app-start decision: REQUIRED always, OPTIONAL while mayAskAgain (once a day), else nothing.
    @Test
    fun newerReleaseIsOfferedOptionalOncePerDayRequiredAlways() {
        release(16)
        val optional = updater.check()!!
        assertEquals(UpdateVerdict.OPTIONAL, updater.verdict(optional))
        assertTrue(updater.mayAskAgain())
        updater.rememberAsked()
        now += 23 * 3_600_000L
        assertFalse(updater.mayAskAgain())
        now += 3_600_000L
        assertTrue(updater.mayAskAgain())

        release(16, minSupported = 16)
        assertEquals(UpdateVerdict.REQUIRED, updater.verdict(updater.check()!!))

        release(15)
        assertEquals(UpdateVerdict.UP_TO_DATE, updater.verdict(updater.check()!!))
        release(14)
        assertEquals(UpdateVerdict.UP_TO_DATE, updater.verdict(updater.check()!!))

        site.setRelease(null)
        val dir = Files.createTempDirectory("site")
        Files.writeString(dir.resolve("release.json"), "{\"versionCode\": ")
        site.setUpdateDir(dir)
        assertNull(updater.check())
    }

    @Test
    fun downloadEnqueuesReleaseApkAndCompletionInstallsIt() {
        site.setRelease(JSONObject().put("versionCode", 16).put("apkUrl", "/dratador-16.apk"))
        site.setApk(byteArrayOf(1, 2, 3))
        val id = updater.download(updater.check()!!)!!
        val request = shadowOf(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(id))
        assertEquals("${site.baseUrl()}/dratador-16.apk", request.uri.toString())
        // What DownloadManager would do: fetch the URL into the destination.
        val apk = File(request.destination.path!!)
        apk.writeBytes(URL(request.uri.toString()).readBytes())
        signAs(apk, "aa")
        val downloading = mutableStateOf(true)
        DownloadCompleteReceiver(updater, downloading).onReceive(context, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        assertFalse(downloading.value)
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://ru.dratador.app.updates/downloads/dratador-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun installRefusesMissingOrOtherwiseSignedApk() {
        val apk = File(context.getExternalFilesDir("Download"), "dratador-update.apk")
        apk.delete()
        signAs(apk, "aa")
        assertFalse(updater.install())
        apk.writeBytes(byteArrayOf(1))
        signAs(apk, "bb")
        assertFalse(updater.install())
        assertNull(shadowOf(context).nextStartedActivity)
    }

    /** The installed app is signed with "aa"; the archive at [apk] with [signer]. */
    private fun signAs(apk: File, signer: String) {
        val pm = shadowOf(context.packageManager)
        fun signed(hex: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }
        pm.getInternalMutablePackageInfo(context.packageName).signingInfo = signed("aa")
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = context.packageName; signingInfo = signed(signer) })
    }
}
