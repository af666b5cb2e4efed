package com.alvotro.foxreminder.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.alvotro.foxreminder.FoxReminderApplication
import com.alvotro.foxreminder.data.EndAlert
import com.alvotro.foxreminder.data.ItemKind
import com.alvotro.foxreminder.data.LocalItem
import com.alvotro.foxreminder.data.Recurrence
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Sets each reminder's alarms: one at its start less the lead, and one at its end when it has an
 * end alert. To-dos carry no alarm.
 */
class AlarmScheduler(private val context: Context) {
    private val alarmManager = context.getSystemService(AlarmManager::class.java)

    fun schedule(item: LocalItem, now: Long = System.currentTimeMillis()) {
        cancel(item.id)
        if (item.kind != ItemKind.REMINDER || item.completedAt != null || item.isSoftDeleted) return
        nextTrigger(item, -item.startAlertLeadMinutes * 60_000L, now)?.let { set(item, START, it) }
        val endAt = item.endAt ?: return
        if (item.endAlert != EndAlert.NONE) nextTrigger(item, endAt - item.startAt, now)?.let { set(item, END, it) }
    }

    fun cancel(id: String) {
        listOf(START, END).forEach { alert ->
            pendingIntent(id, alert, null, PendingIntent.FLAG_NO_CREATE)?.let {
                alarmManager.cancel(it)
                it.cancel()
            }
        }
    }

    /**
     * Sets again the alarms of every active item of the stored session's workspace, so that items
     * that came in by sync ring too.
     */
    fun reconcileAll() {
        val app = context.applicationContext as FoxReminderApplication
        val workspace = app.sessionStore.load()?.identity?.workspaceKey ?: return
        app.database.listActiveItems(workspace).forEach { schedule(it) }
    }

    private fun set(item: LocalItem, alert: String, triggerAt: Long) {
        val operation = pendingIntent(item.id, alert, item.workspaceKey, PendingIntent.FLAG_UPDATE_CURRENT)!!
        // Without exact-alarm access the system still delivers an inexact alarm.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        }
    }

    private fun pendingIntent(id: String, alert: String, workspaceKey: String?, flags: Int): PendingIntent? {
        // The data URI tells the alarms of items and of their start and end apart.
        val intent = Intent(context, AlarmReceiver::class.java)
            .setData(Uri.parse("foxreminder://alarm/$id/$alert"))
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_WORKSPACE, workspaceKey)
            .putExtra(EXTRA_ALERT, alert)
        return PendingIntent.getBroadcast(context, 0, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        const val START = "start"
        const val END = "end"
        const val EXTRA_ID = "item_id"
        const val EXTRA_WORKSPACE = "workspace_key"
        const val EXTRA_ALERT = "alert"

        /**
         * The first occurrence whose start plus offset lies after now, in the item's own zone:
         * ONCE has its one start; DAILY every day, WEEKLY the start's weekday, and CUSTOM_WEEKDAYS
         * the days of its mask (bit 1 shl (DayOfWeek.value - 1)), from the start's date on.
         */
        fun nextTrigger(item: LocalItem, offset: Long, now: Long): Long? {
            if (item.recurrence == Recurrence.ONCE) return (item.startAt + offset).takeIf { it > now }
            val zone = ZoneId.of(item.timeZoneIdentifier)
            val first = LocalDateTime.ofInstant(Instant.ofEpochMilli(item.startAt), zone)
            val nowDate = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            // Occurrences that started up to the offset's days before today can still be ahead.
            var date = maxOf(first.toLocalDate(), nowDate.minusDays(2 + Math.abs(offset) / 86_400_000L))
            repeat(800) {
                val occurs = when (item.recurrence) {
                    Recurrence.WEEKLY -> date.dayOfWeek == first.dayOfWeek
                    Recurrence.CUSTOM_WEEKDAYS -> (item.recurrenceWeekdayMask ?: 0) and (1 shl (date.dayOfWeek.value - 1)) != 0
                    else -> true
                }
                val trigger = date.atTime(first.toLocalTime()).atZone(zone).toInstant().toEpochMilli() + offset
                if (occurs && trigger > now) return trigger
                date = date.plusDays(1)
            }
            return null
        }
    }
}
