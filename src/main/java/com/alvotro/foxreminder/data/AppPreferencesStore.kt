/*
 * Persists app settings in a private SharedPreferences file, with one key and a getter/setter pair
 * per setting. Setters use apply(), so the in-memory value changes at once while the disk write
 * happens in the background. Getters fall back to defaults for absent keys: the system zone, CN,
 * zero lead minutes, STANDARD and spoken reminders on.
 */
package com.alvotro.foxreminder.data

import android.content.Context
import android.content.SharedPreferences
import java.time.ZoneId

class AppPreferencesStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("foxreminder_preferences", Context.MODE_PRIVATE)

    fun getTimeZoneIdentifier(): String {
        // While no zone is saved, the system zone is read on each call, so it follows device
        // changes.
        return prefs.getString("time_zone", null) ?: ZoneId.systemDefault().id
    }

    fun setTimeZoneIdentifier(value: String) {
        prefs.edit().putString("time_zone", value).apply()
    }

    fun getHolidayRegions(): Set<String> {
        return prefs.getStringSet("holiday_regions", setOf("CN")) ?: setOf("CN")
    }

    fun setHolidayRegions(value: Set<String>) {
        prefs.edit().putStringSet("holiday_regions", value).apply()
    }

    fun getDefaultStartAlertLeadMinutes(): Int {
        return prefs.getInt("default_start_alert_lead", 0)
    }

    fun setDefaultStartAlertLeadMinutes(value: Int) {
        // Negative leads are stored as 0, so setting -5 reads back as 0.
        prefs.edit().putInt("default_start_alert_lead", value.coerceAtLeast(0)).apply()
    }

    fun getDefaultEndAlert(): EndAlert {
        // A saved string matching no entry becomes NONE through fromWire, not the STANDARD
        // default.
        return EndAlert.fromWire(prefs.getString("default_end_alert", EndAlert.STANDARD.wireValue) ?: EndAlert.STANDARD.wireValue)
    }

    fun setDefaultEndAlert(value: EndAlert) {
        prefs.edit().putString("default_end_alert", value.wireValue).apply()
    }

    fun getSpokenReminderEnabled(): Boolean {
        return prefs.getBoolean("spoken_reminder", true)
    }

    fun setSpokenReminderEnabled(value: Boolean) {
        prefs.edit().putBoolean("spoken_reminder", value).apply()
    }
}
