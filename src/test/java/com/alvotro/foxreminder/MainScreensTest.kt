/*
 * Drives the main screens through Compose tests on a launched MainActivity, with a fresh account
 * signed in before each test. It covers navigation between the today, calendar and settings
 * screens on narrow and wide layouts, creating an item with stored defaults, toggling, editing and
 * deleting to-dos on the today list, and paging the calendar to a seeded day. Items are seeded
 * straight into the database in the system default zone so they land on the intended local day.
 */
package com.alvotro.foxreminder

import android.app.AlarmManager
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.alvotro.foxreminder.data.EndAlert
import com.alvotro.foxreminder.data.ItemKind
import com.alvotro.foxreminder.data.LocalItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

@RunWith(AppTestRunner::class)
class MainScreensTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var workspace: String

    @Before
    fun signedIn() {
        // The nanoTime suffix gives each test a distinct email.
        workspace = signIn(server, "main${System.nanoTime()}@fox.example").identity.workspaceKey
    }

    /**
     * Writes an item at the given hour of date, system default zone, under the signed-in workspace
     * and this device's id, bypassing the UI.
     */
    private fun seed(title: String, date: LocalDate, kind: ItemKind = ItemKind.REMINDER, hour: Int = 9) = app.database.saveLocal(
        LocalItem(kind = kind, title = title, startAt = date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()),
        workspace,
        app.sessionStore.deviceID,
    )

    /**
     * Text fields in tree order; in the item editor index 0 is the title, 1 the date and 2 the
     * time.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * Top edge of the first node with this text, used to compare vertical positions.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).onFirst().getUnclippedBoundsInRoot().top

    @Test
    fun bottomBarSwitchesScreens() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // On a narrow screen the 设置 tab is below the empty today text, so navigation is a
            // bottom bar.
            assertTrue(top("设置") > top("今天没有事项"))
            compose.onNodeWithText("日历").performClick()
            compose.onNodeWithText("${YearMonth.now().year}年${YearMonth.now().monthValue}月").assertExists()
            compose.onNodeWithText("设置").performClick()
            compose.onNodeWithText("退出登录").assertExists()
            // 今天 can match both the heading and the tab, so the last match is clicked.
            compose.onAllNodesWithText("今天").onLast().performClick()
            compose.onNodeWithText("今天没有事项").assertExists()
        }
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun wideScreenHasRailAndListBesideCalendar() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // At 900dp wide the 设置 entry is near the top, meaning a side rail, and the day list
            // starts to the right of the calendar.
            assertTrue(top("设置") < 300.dp)
            compose.onNodeWithText("日历").performClick()
            assertTrue(compose.onNodeWithText("这一天没有事项").getUnclippedBoundsInRoot().left > 450.dp)
        }
    }

    @Test
    fun newItemTakesDefaultsAndSaveListsSchedulesAndSyncs() {
        app.preferences.setDefaultStartAlertLeadMinutes(10)
        app.preferences.setDefaultEndAlert(EndAlert.STRONG)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("新建").performClick()
            compose.onNodeWithText("新建事项").assertExists()
            field(0).performTextInput("买菜")
            // The date and time fields are cleared first because the editor pre-fills them.
            field(1).performTextClearance()
            field(1).performTextInput(LocalDate.now().toString())
            field(2).performTextClearance()
            field(2).performTextInput("23:59")
            compose.onNodeWithText("保存").performClick()
            // The editor title disappearing shows the dialog closed after saving.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("新建事项").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("买菜").assertExists()
            val saved = app.database.listActiveItems(workspace).single()
            assertEquals(10 to EndAlert.STRONG, saved.startAlertLeadMinutes to saved.endAlert)
            assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
            // Waits until the queued change has been pushed, proving the save also synced.
            compose.waitUntil(10_000) { app.database.pendingChanges(workspace).isEmpty() }
        }
    }

    @Test
    fun todayTogglesTodosAndEditsDeletesOrLeavesItems() {
        seed("早饭", LocalDate.now(), ItemKind.TODO, 7)
        seed("午饭", LocalDate.now(), ItemKind.TODO, 12)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("早饭")
            // The first checkbox belongs to 早饭, the 7:00 to-do; once checked it is expected to
            // move below 午饭.
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            compose.waitUntil(5_000) { top("早饭") > top("午饭") }
            // The last active item is expected to be the completed one.
            assertNotNull(app.database.listActiveItems(workspace).last().completedAt)
            compose.onNodeWithText("午饭").performClick()
            field(0).performTextInput("吃")
            // Cancel discards the typed 吃, so the row is still found by its exact title when
            // opened again.
            compose.onNodeWithText("取消").performClick()
            compose.onNodeWithText("午饭").performClick()
            compose.onNodeWithText("编辑事项").assertExists()
            compose.onNodeWithText("删除").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("午饭").fetchSemanticsNodes().isEmpty() }
            assertEquals(listOf("早饭"), app.database.listActiveItems(workspace).map { it.title })
        }
    }

    @Test
    fun calendarPagesMonthsAndListsThePickedDay() {
        val day = LocalDate.now().plusDays(1)
        seed("体检", day)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("日历").performClick()
            compose.onNodeWithContentDescription("下个月").performClick()
            val next = YearMonth.now().plusMonths(1)
            compose.onNodeWithText("${next.year}年${next.monthValue}月").assertExists()
            compose.onNodeWithContentDescription("上个月").performClick()
            // Tomorrow can fall in the next month, in which case the pager is moved forward again.
            if (YearMonth.from(day) != YearMonth.now()) compose.onNodeWithContentDescription("下个月").performClick()
            compose.onNodeWithText("${day.dayOfMonth}").performClick()
            compose.onNodeWithText("${day.monthValue}月${day.dayOfMonth}日").assertExists()
            compose.onNodeWithText("体检").performScrollTo().performClick()
            compose.onNodeWithText("编辑事项").assertExists()
        }
    }
}
