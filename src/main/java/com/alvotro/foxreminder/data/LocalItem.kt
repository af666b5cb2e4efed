/*
 * Models a reminder item as an immutable record whose epoch-millisecond times are read in the zone
 * named by timeZoneIdentifier; edits produce copies, and nextRevision stamps each copy with a
 * higher revision and the editing device.
 */
package com.alvotro.foxreminder.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

data class LocalItem(
    val id: String = UUID.randomUUID().toString(),
    val workspaceKey: String = "",
    val kind: ItemKind,
    val title: String,
    val startAt: Long,
    val endAt: Long? = null,
    val timeZoneIdentifier: String = ZoneId.systemDefault().id,
    val startAlertLeadMinutes: Int = 0,
    val endAlert: EndAlert = EndAlert.STANDARD,
    val recurrence: Recurrence = Recurrence.ONCE,
    val recurrenceWeekdayMask: Int? = null,
    val manualSortOrder: Int? = null,
    val completedAt: Long? = null,
    val revision: Long = 1,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isSoftDeleted: Boolean = false,
    val lastDeviceID: String = "",
) {
    /**
     * Recomputed on every read, and ZoneId.of throws if the stored zone identifier is not valid.
     */
    val scheduledDate: LocalDate
        get() = Instant.ofEpochMilli(startAt).atZone(ZoneId.of(timeZoneIdentifier)).toLocalDate()

    /**
     * Only revision, updatedAt and lastDeviceID change here; for example, revision 3 becomes 4.
     */
    fun nextRevision(now: Long, deviceID: String): LocalItem =
        copy(
            revision = revision + 1,
            updatedAt = now,
            lastDeviceID = deviceID,
        )
}
