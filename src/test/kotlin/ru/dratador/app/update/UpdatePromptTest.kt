package ru.dratador.app.update

import androidx.activity.ComponentDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.dratador.app.ui.ComposeHarness

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    private val release = ReleaseInfo(versionCode = 16, versionName = "0.14.0", apkUrl = "/app.apk", notes = "")

    private fun prompt(verdict: UpdateVerdict, calls: MutableList<String>): ComposeHarness =
        ComposeHarness().apply {
            show { UpdatePrompt(release, verdict, false, { calls += "update" }, { calls += "dismiss" }) }
        }

    @Test
    fun requiredUpdateCannotBeDismissedOptionalCan() {
        val calls = mutableListOf<String>()
        val required = prompt(UpdateVerdict.REQUIRED, calls)
        assertFalse(required.exists("update_later"))
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        required.click("update_now")
        assertEquals(listOf("update"), calls)

        calls.clear()
        val optional = prompt(UpdateVerdict.OPTIONAL, calls)
        assertTrue(optional.texts().any { "0.14.0" in it })
        optional.click("update_later")
        assertEquals(listOf("dismiss"), calls)
    }
}
