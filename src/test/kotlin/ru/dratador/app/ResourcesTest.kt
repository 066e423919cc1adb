/*
 * Checks under Robolectric that the generated R ids resolve to the app's own resources: entry
 * names for a layout and a style, a drawable found again by name and decodable, and a non-empty
 * raw file.
 */
package ru.dratador.app

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun committedIdsNameTheAppsResources() {
        val res = context.resources
        assertEquals("welcome_player_view", res.getResourceEntryName(R.layout.welcome_player_view))
        assertEquals("Theme.DrataDor.Starting", res.getResourceEntryName(R.style.Theme_DrataDor_Starting))
        assertEquals(R.drawable.xp_shield, res.getIdentifier("xp_shield", "drawable", context.packageName))
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.xp_shield))
        // read() returns -1 at end of stream, so a non-negative first byte shows the raw resource
        // is not empty.
        res.openRawResource(R.raw.welcome_portal).use { assertEquals(true, it.read() >= 0) }
    }
}
