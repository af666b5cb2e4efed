/*
 * Builds the app-wide services once at process start, registers the reminder notification channel
 * and enqueues a recurring account sync. Other components read the services through the properties
 * below, so they must not be touched before onCreate has run. The sync job only runs while a
 * network connection is available.
 */
package com.alvotro.foxreminder

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.alvotro.foxreminder.data.AppPreferencesStore
import com.alvotro.foxreminder.data.FoxReminderDatabase
import com.alvotro.foxreminder.data.SecureSessionStore
import com.alvotro.foxreminder.network.FoxReminderApi
import com.alvotro.foxreminder.notifications.AlarmScheduler
import com.alvotro.foxreminder.sync.SyncWorker
import java.util.concurrent.TimeUnit

class FoxReminderApplication : Application() {
    /**
     * Assigned only in onCreate; the private setter keeps other classes from swapping them, and
     * reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var database: FoxReminderDatabase
        private set
    lateinit var sessionStore: SecureSessionStore
        private set
    lateinit var preferences: AppPreferencesStore
        private set
    lateinit var api: FoxReminderApi
        private set
    lateinit var alarmScheduler: AlarmScheduler
        private set

    override fun onCreate() {
        super.onCreate()
        database = FoxReminderDatabase(this)
        sessionStore = SecureSessionStore(this)
        preferences = AppPreferencesStore(this)
        api = FoxReminderApi()
        alarmScheduler = AlarmScheduler(this)
        createNotificationChannel()
        scheduleSyncWorker()
    }

    private fun createNotificationChannel() {
        // High importance lets reminders appear as heads-up notifications; creating a channel that
        // already exists leaves the user's edited settings in place.
        val channel = NotificationChannel(
            REMINDER_CHANNEL,
            getString(R.string.notification_channel_reminders),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notification_channel_reminders_description)
            enableVibration(true)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun scheduleSyncWorker() {
        // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // The unique name together with UPDATE means each launch updates the one existing job
        // instead of stacking a new one.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "foxreminder-account-sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    companion object {
        /**
         * Android keeps a channel's importance once created, so changing those defaults would need
         * a new id.
         */
        const val REMINDER_CHANNEL = "foxreminder.reminders.v1"
    }
}
