/*
 * Carries an account's time zone and holiday regions, with a revision number and update-time
 * string.
 */
package com.alvotro.foxreminder.data

data class AccountPreferences(
    val timeZoneIdentifier: String,
    val holidayRegions: List<String>,
    val revision: Long,
    val updatedAt: String
)
