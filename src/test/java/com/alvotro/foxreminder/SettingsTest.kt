/*
 * Exercises the settings screen for a signed-in account: showing the account and signing out, the
 * notification and exact-alarm permission controls, saving time zone and holiday regions to the
 * device and server, changing reminder defaults, and the sync status section. launch opens
 * MainActivity on the settings tab, and click and field scroll to a node before acting on it
 * because the screen scrolls.
 */
package com.alvotro.foxreminder

import android.Manifest
import android.app.AlarmManager
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.alvotro.foxreminder.data.AccountSession
import com.alvotro.foxreminder.data.EndAlert
import com.alvotro.foxreminder.data.ItemKind
import com.alvotro.foxreminder.data.LocalItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SettingsTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var session: AccountSession

    @Before
    fun openSettings() {
        session = signIn(server, "settings${System.nanoTime()}@fox.example")
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { compose.onNodeWithText("设置").performClick() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index].performScrollTo()

    @Test
    fun accountShowsAndSignOutCancelsAlarmsAndShowsLanding() {
        val item = app.database.saveLocal(
            LocalItem(kind = ItemKind.REMINDER, title = "开会", startAt = System.currentTimeMillis() + 3_600_000),
            session.identity.workspaceKey,
            app.sessionStore.deviceID,
        )
        // An alarm is scheduled first so the test can show that signing out cancels it.
        app.alarmScheduler.schedule(item)
        launch().use {
            compose.onNodeWithText(session.identity.nickname).assertExists()
            compose.onNodeWithText(session.identity.email!!).assertExists()
            click("退出登录")
            // The landing screen's WeChat button shows the app is back at the signed-out start.
            compose.waitForText("微信登录")
            assertNull(app.sessionStore.load())
            assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        }
    }

    @Test
    fun permissionControlsAskForNotificationsAndOpenExactAlarmSettings() {
        // With the permission already granted, tapping the control is expected to show the enabled
        // toast.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch().use {
            click("通知权限")
            compose.waitForToast("通知权限已开启")
            click("准时提醒权限")
            // The exact-alarm control opens the system settings page for that permission.
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun timeZoneAndRegionsAreStoredAndSyncedWithEmptyRegionsKeptAsCN() {
        launch().use {
            field(0).performTextClearance()
            field(0).performTextInput("Asia/Tokyo")
            field(1).performTextClearance()
            // Lower-case jp is expected back upper-case, both locally and on the server.
            field(1).performTextInput("jp")
            click("保存设置")
            compose.waitForToast("设置已同步")
            assertEquals("Asia/Tokyo" to setOf("JP"), app.preferences.getTimeZoneIdentifier() to app.preferences.getHolidayRegions())
            // Reads the server's copy to show the regions were synced.
            assertEquals(listOf("JP"), app.api.fetchPreferences(session.accessToken)!!.holidayRegions)
            field(1).performTextClearance()
            click("保存设置")
            // Saving an empty field falls back to CN; polled because the save completes later.
            compose.waitUntil(10_000) { app.preferences.getHolidayRegions() == setOf("CN") }
        }
    }

    @Test
    fun reminderDefaultsAreChangedThroughThePreferences() {
        launch().use {
            click("提前10分钟")
            click("强提醒")
            // onNode requires exactly one toggleable node, the spoken-reminder switch; it starts
            // on and is turned off here.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            assertEquals(10, app.preferences.getDefaultStartAlertLeadMinutes())
            assertEquals(EndAlert.STRONG, app.preferences.getDefaultEndAlert())
            assertFalse(app.preferences.getSpokenReminderEnabled())
        }
    }

    @Test
    fun syncSectionShowsPhaseAndLastSyncAndSyncsAgain() {
        launch().use {
            compose.waitForText("同步状态：已同步")
            // After the first sync the never-synced text must be gone.
            compose.onNodeWithText("上次同步：从未同步").assertDoesNotExist()
            // Counts pull requests before tapping sync now, then waits for at least one more.
            val pulls = server.requestLog.count { it == "POST /sync/v1/pull" }
            click("立即同步")
            compose.waitUntil(10_000) { server.requestLog.count { it == "POST /sync/v1/pull" } > pulls }
        }
    }
}
