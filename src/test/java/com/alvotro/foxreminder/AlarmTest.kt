/*
 * Checks alarms end to end: reminders saved through AppViewModel get start and end alarms, firing
 * them posts notifications and speech, and deleting or signing out removes them. A second test
 * pushes a reminder to the server as if from another device and expects sync to schedule it. The
 * last calls AlarmScheduler.nextTrigger with a fixed now to trace lead offsets and repeats, then
 * checks that to-dos and completed reminders get no alarm.
 */
package com.alvotro.foxreminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.alvotro.foxreminder.data.EndAlert
import com.alvotro.foxreminder.data.ItemKind
import com.alvotro.foxreminder.data.LocalItem
import com.alvotro.foxreminder.data.Recurrence
import com.alvotro.foxreminder.data.SyncPhase
import com.alvotro.foxreminder.notifications.AlarmScheduler
import com.alvotro.foxreminder.sync.SyncEngine
import com.alvotro.foxreminder.ui.AppViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(AppTestRunner::class)
class AlarmTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Sorted ascending so assertions do not depend on the order alarms were scheduled in.
     */
    private val triggers get() = alarms.scheduledAlarms.map { it.triggerAtMs }.sorted()

    private fun reminder(start: Long, end: Long? = null) = LocalItem(kind = ItemKind.REMINDER, title = "喝水", startAt = start, endAt = end)

    /** Fires the alarms in time order; notifications as "channel title start|end insistent". */
    private fun ring() = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }.forEach(alarms::fireAlarm).let {
        ShadowLooper.idleMainLooper()
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            // The last two characters of the body are expected to read 开始 (start) or 结束 (end); the
            // insistent flag marks a strong end alert.
            val text = it.extras.getString(Notification.EXTRA_TEXT)!!.takeLast(2)
            "${it.channelId} ${it.extras.getString(Notification.EXTRA_TITLE)} $text ${it.flags and Notification.FLAG_INSISTENT != 0}"
        }.sorted()
    }

    @Test
    fun remindersRingAndSpeakUntilDeletedOrSignedOut() {
        signIn(server, "alarm@fox.example")
        lateinit var model: AppViewModel
        ActivityScenario.launch(MainActivity::class.java).onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
        // Polls for up to ten seconds, idling the main looper each time, until no sync is running
        // and exactly count alarms are scheduled.
        fun await(count: Int) = compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper()
            model.state.syncPhase != SyncPhase.SYNCING && triggers.size == count
        }
        val now = System.currentTimeMillis()
        // Starts in 5 minutes and ends in 35; the copy below shares the start but ends in 10
        // minutes, so four alarms are expected in all.
        val water = reminder(now + 300_000, now + 2_100_000)
        model.saveItem(water)
        model.saveItem(water.copy(id = "pill", title = "吃药", endAt = now + 600_000, endAlert = EndAlert.STRONG))
        await(4)
        val posted = listOf("吃药 开始 false", "吃药 结束 true", "喝水 开始 false", "喝水 结束 false")
        // Only the pill's end notification is insistent, since only it has EndAlert.STRONG.
        assertEquals(posted.map { FoxReminderApplication.REMINDER_CHANNEL + " " + it }, ring())
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reports the speech engine as ready before the last spoken text is checked.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("喝水", speech.lastSpokenText)
        model.deleteItem(water)
        // Deleting the water reminder leaves the pill's two alarms; signing out then clears every
        // alarm.
        await(2)
        model.signOut()
        await(0)
    }

    @Test
    fun syncedReminderGetsItsAlarms() {
        val session = signIn(server, "sync@fox.example")
        val workspace = session.identity.workspaceKey
        val start = System.currentTimeMillis() + 3_600_000
        // Queued by another device's app.
        app.database.saveLocal(reminder(start, start + 1_800_000).copy(startAlertLeadMinutes = 10), "phone", "phone")
        // The change is recorded under workspace "phone" and moved to the signed-in workspace
        // before it is pushed, so the sync below pulls it as a remote change.
        val change = app.database.pendingChanges("phone").single().copy(workspaceKey = workspace)
        app.api.push(session.accessToken, workspace, listOf(change))
        SyncEngine(app).synchronize()
        // Expects the start alert 10 minutes early (600_000 ms) and the end alarm at start plus 30
        // minutes.
        assertEquals(listOf(start - 600_000, start + 1_800_000), triggers)
    }

    @Test
    fun nextTriggerFollowsLeadEndAndRecurrence() {
        val zone = ZoneId.of("Asia/Shanghai")
        // Epoch milliseconds for a wall-clock time on the given day of the test month in the
        // Shanghai zone.
        fun at(day: Int, hour: Int, minute: Int = 0) = LocalDateTime.of(2025, 3, day, hour, minute).atZone(zone).toEpochSecond() * 1000
        // Now is Wed 5 March 2025, 12:00; offsets in minutes.
        fun next(start: Long, repeat: Recurrence = Recurrence.ONCE, offset: Long = 0, mask: Int? = null) = AlarmScheduler.nextTrigger(
            reminder(start).copy(timeZoneIdentifier = zone.id, recurrence = repeat, recurrenceWeekdayMask = mask),
            offset * 60_000,
            at(5, 12),
        )
        // A 15:00 start with a -10 minute offset fires at 14:50; a one-off 11:00 start is already
        // past at 12:00, so there is none.
        assertEquals(listOf(at(5, 14, 50), null), listOf(next(at(5, 15), offset = -10), next(at(5, 11))))
        // Day 1 at 11:00 repeating daily: today's 11:00 is already past at noon, so the next is
        // day 6.
        assertEquals(at(6, 11), next(at(1, 11), Recurrence.DAILY))
        assertEquals(at(5, 14), next(at(1, 22), Recurrence.DAILY, 16 * 60)) // yesterday's 22:00 ends today
        // Day 3 is two days before the Wednesday, so the next weekly 9:00 is a week later, day 10.
        assertEquals(at(10, 9), next(at(3, 9), Recurrence.WEEKLY))
        // After Wednesday noon the next picked weekday is Friday, day 7.
        assertEquals(at(7, 9), next(at(3, 9), Recurrence.CUSTOM_WEEKDAYS, mask = 2 or 16)) // Tue, Fri
        // None for to-dos or done reminders.
        val later = System.currentTimeMillis() + 3_600_000
        listOf(reminder(later).copy(kind = ItemKind.TODO), reminder(later).copy(completedAt = 1)).forEach(app.alarmScheduler::schedule)
        assertEquals(listOf<Long>(), triggers)
    }
}
