/*
 * Renders single design-kit composables through ComposeHarness and checks their semantics and
 * callbacks. The tests cover navigation selection, dialog buttons and back dismissal, the quest
 * card's decline confirmation, the chest reveal's timed prize and the day labels used for
 * notifications. Each test records its callbacks in a list and compares the list with the expected
 * order.
 */
package ru.dratador.app.ui.design

import androidx.activity.ComponentDialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.dratador.app.ui.ComposeHarness
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class DesignKitTest {
    private val ui = ComposeHarness()

    @Test
    fun navigationSelectsAndReportsTheDestination() {
        val reported = mutableListOf<String>()
        // Held as state, so the callback's update recomposes the selection.
        var selected by mutableStateOf("home")
        ui.show {
            FloatingNavigation(
                listOf(NavigationItem("home", "Главная", QuestIcons.home), NavigationItem("shop", "Магазин", QuestIcons.chest)),
                selected,
                { reported += it; selected = it },
            )
        }
        // Selection is exposed as the Selected semantics property and checked before and after the
        // tap.
        assertTrue(ui.tagged("nav:home").config[SemanticsProperties.Selected])
        ui.click("nav:shop")
        assertEquals(listOf("shop"), reported)
        assertTrue(ui.tagged("nav:shop").config[SemanticsProperties.Selected])
        assertFalse(ui.tagged("nav:home").config[SemanticsProperties.Selected])
    }

    @Test
    fun dialogActionsAndDismissalCallBack() {
        val calls = mutableListOf<String>()
        // Shows the dialog, presses back on the latest dialog and advances so the callbacks run.
        fun backPressOn(dismissible: Boolean) {
            ui.show {
                QuestDialog(
                    onDismiss = { calls += "dismiss" },
                    confirmButton = { QuestDialogAction("Обновить", { calls += "confirm" }) },
                    dismissButton = { QuestDialogQuietAction("Позже", { calls += "later" }) },
                    title = { Text("Есть новая версия") },
                    dismissible = dismissible,
                )
            }
            (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
            ui.advance()
        }
        backPressOn(dismissible = true)
        // onDismiss only records the call, so the dialog stays shown for the button taps.
        assertTrue("Есть новая версия" in ui.texts())
        ui.clickText("Обновить")
        ui.clickText("Позже")
        // The order is the back press, then confirm, then later.
        assertEquals(listOf("dismiss", "confirm", "later"), calls)
        // A dialog that may not be dismissed ignores the back press.
        backPressOn(dismissible = false)
        // The count stays at the earlier three.
        assertEquals(3, calls.size)
    }

    @Test
    fun questCardShowsTitleRewardAndStateAndConfirmsADecline() {
        val calls = mutableListOf<String>()
        ui.show {
            QuestCard(
                QuestCardModel("q1", "Полить цветы", "+20 XP", QuestState.AVAILABLE),
                { calls += "open" },
                { calls += "take" },
                { calls += "decline" },
            )
        }
        val card = ui.textOf("quest-card:q1")
        listOf("Полить цветы", "+20 XP", "Доступно").forEach { assertTrue(card, it in card) }
        // Take is reported at once, while decline only opens a confirmation.
        ui.click("quest-take")
        ui.click("quest-decline")
        assertTrue("Отказаться от задания?" in ui.texts())
        ui.click("quest-decline-confirm")
        // Decline is reported only after confirming, and the confirmation then closes.
        assertEquals(listOf("take", "decline"), calls)
        assertFalse(ui.exists("quest-decline-confirm"))
    }

    @Test
    fun chestRevealReachesItsPrizeForEachKind() {
        val rare = Rarities.of("RARE")
        val pool = listOf(ReelTile("hat", "Шляпа"), ReelTile("cape", "Плащ"))
        // Both prize kinds, each paired with the text its reveal ends on: the item's name, or the
        // coin amount with a plus.
        for ((prize, shown) in listOf(ChestPrize.Item("crown", "Корона") to "Корона", ChestPrize.Coins(15) to "+15")) {
            val closed = mutableListOf<ChestPrize>()
            ui.show {
                ChestReveal(rare, prize, pool, { tile, modifier -> Text(tile.name, modifier) }, {}, { closed += prize }, reducedMotion = false)
            }
            // With motion on, the prize is hidden at first.
            assertFalse(ui.exists("chest-prize"))
            // 4.5 s of virtual time lets the reel finish.
            ui.advance(4_500)
            assertEquals(shown, ui.textOf("chest-prize"))
            // The close button's label depends on the prize kind.
            ui.clickText(if (prize is ChestPrize.Item) "Пропустить" else "Отлично")
            assertEquals(listOf(prize), closed)
        }
    }

    @Test
    fun notificationDayLabelNamesTodayYesterdayAndOlderDays() {
        val now = Instant.parse("2026-03-10T09:00:00Z")
        // Labels are computed in UTC against one fixed instant.
        val day = { iso: String -> notificationDayLabel(iso, now, ZoneOffset.UTC) }
        assertEquals("Сегодня", day("2026-03-10T00:05:00Z"))
        assertEquals("Вчера", day("2026-03-09T23:59:00Z"))
        // A date in the same year omits the year; a date in an earlier year includes it.
        assertEquals("5 марта", day("2026-03-05T12:00:00Z"))
        assertEquals("31 декабря 2025", day("2025-12-31T12:00:00Z"))
        // An empty timestamp falls back to the label for older entries.
        assertEquals("Раньше", day(""))
    }
}
