package com.alvotro.foxreminder.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import com.alvotro.foxreminder.sync.EntityVersion
import com.alvotro.foxreminder.sync.MergeDecision
import com.alvotro.foxreminder.sync.SyncConflictResolver
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

/**
 * SQLiteOpenHelper opens this file at schema version 1 and runs onCreate the first time the file
 * is created.
 */
class FoxReminderDatabase(context: Context) : SQLiteOpenHelper(
    context,
    "foxreminder-android-v1.sqlite",
    null,
    1,
) {
    override fun onCreate(db: SQLiteDatabase) {
        // The key is (workspace_key, id), so the same id can exist in several workspaces and
        // REPLACE inserts overwrite only within one workspace. Times are epoch milliseconds, and
        // soft-deleted rows stay in the table.
        db.execSQL("""
            CREATE TABLE items (
                id TEXT NOT NULL,
                workspace_key TEXT NOT NULL,
                kind TEXT NOT NULL,
                title TEXT NOT NULL,
                start_at INTEGER NOT NULL,
                end_at INTEGER,
                time_zone TEXT NOT NULL,
                start_alert_lead INTEGER NOT NULL,
                end_alert TEXT NOT NULL,
                recurrence TEXT NOT NULL,
                weekday_mask INTEGER,
                manual_sort_order INTEGER,
                completed_at INTEGER,
                revision INTEGER NOT NULL,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                soft_deleted INTEGER NOT NULL DEFAULT 0,
                last_device_id TEXT NOT NULL,
                PRIMARY KEY(workspace_key, id)
            )
        """.trimIndent())
        // The UNIQUE constraint allows at most one queued change per workspace, entity type and
        // key, and enqueueChange removes the older row before inserting. The id is a random UUID
        // for each change.
        db.execSQL("""
            CREATE TABLE pending_changes (
                id TEXT PRIMARY KEY,
                workspace_key TEXT NOT NULL,
                entity_type TEXT NOT NULL,
                entity_key TEXT NOT NULL,
                mutation TEXT NOT NULL,
                revision INTEGER NOT NULL,
                changed_at INTEGER NOT NULL,
                device_id TEXT NOT NULL,
                payload TEXT,
                UNIQUE(workspace_key, entity_type, entity_key)
            )
        """.trimIndent())
        // There is one row per workspace, and both the cursor and last_success may be NULL.
        db.execSQL("""
            CREATE TABLE sync_state (
                workspace_key TEXT PRIMARY KEY,
                cursor TEXT,
                last_success INTEGER
            )
        """.trimIndent())
        // Holds remote changes for entity types that items does not store, keeping only the latest
        // arrival per entity through the primary key.
        db.execSQL("""
            CREATE TABLE shadow_entities (
                workspace_key TEXT NOT NULL,
                entity_type TEXT NOT NULL,
                entity_key TEXT NOT NULL,
                revision INTEGER NOT NULL,
                changed_at INTEGER NOT NULL,
                device_id TEXT NOT NULL,
                mutation TEXT NOT NULL,
                payload TEXT,
                PRIMARY KEY(workspace_key, entity_type, entity_key)
            )
        """.trimIndent())
        // Matches the workspace and soft_deleted filter and the start_at range used by
        // listItemsForDate.
        db.execSQL("CREATE INDEX items_start_idx ON items(workspace_key, start_at, soft_deleted)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Soft-deleted rows are skipped. The expression completed_at IS NOT NULL is 0 for open items
     * and 1 for completed ones, so open items sort first, then by start time, manual order and
     * creation time. SQLite sorts NULL manual orders before set ones.
     */
    @Synchronized
    fun listActiveItems(workspaceKey: String): List<LocalItem> =
        readableDatabase.query(
            "items",
            null,
            "workspace_key = ? AND soft_deleted = 0",
            arrayOf(workspaceKey),
            null,
            null,
            "completed_at IS NOT NULL, start_at, manual_sort_order, created_at",
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toItem()) } }

    @Synchronized
    fun listItemsForDate(
        workspaceKey: String,
        date: LocalDate,
        zoneID: String,
    ): List<LocalItem> {
        // ZoneId.of throws for an unknown zone id.
        val zone = ZoneId.of(zoneID)
        // The bounds form a half-open range [start, end) in the given zone. On a day when clocks
        // go forward by an hour, end minus start is 82,800,000 ms instead of 86,400,000, because
        // each midnight is resolved on its own.
        val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // The bounds are bound as strings. Against the INTEGER start_at column, SQLite applies
        // numeric affinity to them, so the comparison is numeric.
        return readableDatabase.query(
            "items",
            null,
            "workspace_key = ? AND soft_deleted = 0 AND start_at >= ? AND start_at < ?",
            arrayOf(workspaceKey, start.toString(), end.toString()),
            null,
            null,
            "completed_at IS NOT NULL, start_at, manual_sort_order, created_at",
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toItem()) } }
    }

    /**
     * Unlike the list methods, this lookup also returns soft-deleted rows.
     */
    @Synchronized
    fun item(id: String, workspaceKey: String): LocalItem? =
        readableDatabase.query(
            "items",
            null,
            "workspace_key = ? AND id = ?",
            arrayOf(workspaceKey, id),
            null,
            null,
            null,
            "1",
        ).use { if (it.moveToFirst()) it.toItem() else null }

    @Synchronized
    fun saveLocal(item: LocalItem, workspaceKey: String, deviceID: String): LocalItem {
        val now = System.currentTimeMillis()
        // The read happens before the transaction starts. The synchronized lock still keeps other
        // callers of this class from writing between this read and the write below.
        val existing = item(item.id, workspaceKey)
        // The revision is one more than the stored one, or 1 for a new item, so a row at revision
        // 4 is saved as 5 and its queued change also carries 5. The creation time of an existing
        // row is kept, and whatever the caller passed is ignored.
        val stored = item.copy(
            workspaceKey = workspaceKey,
            revision = (existing?.revision ?: 0L) + 1,
            createdAt = existing?.createdAt ?: item.createdAt,
            updatedAt = now,
            lastDeviceID = deviceID,
        )
        // The item row and its queued change commit together. If either write throws,
        // endTransaction runs without the success mark and both are rolled back.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.insertWithOnConflict("items", null, stored.toValues(), SQLiteDatabase.CONFLICT_REPLACE)
            // The change is built from stored, so its payload carries the new revision and update
            // time.
            writableDatabase.enqueueChange(stored.toSyncChange(workspaceKey, deviceID))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return stored
    }

    /**
     * Returns null when no row exists. Completing stamps the current time, and calling it again
     * replaces that stamp. Uncompleting clears the stamp. Because the write goes through
     * saveLocal, the revision rises and a change is queued.
     */
    @Synchronized
    fun setCompleted(
        id: String,
        completed: Boolean,
        workspaceKey: String,
        deviceID: String,
    ): LocalItem? = item(id, workspaceKey)?.let {
        saveLocal(it.copy(completedAt = if (completed) System.currentTimeMillis() else null), workspaceKey, deviceID)
    }

    /**
     * Setting the flag makes toSyncChange queue a tombstone with no payload. The row stays in the
     * table and is hidden from the list methods but still returned by item.
     */
    @Synchronized
    fun softDelete(id: String, workspaceKey: String, deviceID: String): LocalItem? =
        item(id, workspaceKey)?.let {
            saveLocal(it.copy(isSoftDeleted = true), workspaceKey, deviceID)
        }

    /**
     * Returns the oldest changes first, by changed_at, up to limit rows (100 by default).
     */
    @Synchronized
    fun pendingChanges(workspaceKey: String, limit: Int = 100): List<SyncChange> =
        readableDatabase.query(
            "pending_changes",
            null,
            "workspace_key = ?",
            arrayOf(workspaceKey),
            null,
            null,
            "changed_at",
            limit.toString(),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toSyncChange()) } }

    /**
     * Deletes by change id in one transaction, and ids that are not present delete nothing. A
     * later local edit replaces the queued row with a new UUID, so an id read earlier no longer
     * matches and the newer change stays queued.
     */
    @Synchronized
    fun removePending(ids: Collection<String>) {
        if (ids.isEmpty()) return
        writableDatabase.beginTransaction()
        try {
            ids.forEach { writableDatabase.delete("pending_changes", "id = ?", arrayOf(it)) }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Returns true when the change reached items or a tombstone was accepted. Returns false when
     * the change was set aside in shadow_entities, lost to the local version, or had no payload.
     * This method never touches pending_changes.
     */
    @Synchronized
    fun applyRemote(change: SyncChange): Boolean {
        // Entity types this client does not model are kept aside untouched.
        if (change.entityType !in setOf("reminder", "todo")) {
            storeShadow(change)
            return false
        }
        // The lookup includes soft-deleted rows, so a locally deleted item takes part in the
        // conflict check as a tombstone.
        val local = item(change.entityKey, change.workspaceKey)
        // With no local row there is nothing to compare, so the remote change goes straight
        // through.
        if (local != null && !remoteWins(local, change)) return false
        if (change.mutation == "tombstone") {
            // Only an existing row gets its deletion flag and version fields set. When no row
            // exists nothing is written, and the method still returns true.
            local?.let {
                val values = ContentValues().apply {
                    put("soft_deleted", 1)
                    put("revision", change.revision)
                    put("updated_at", change.changedAt)
                    put("last_device_id", change.deviceID)
                }
                writableDatabase.update(
                    "items",
                    values,
                    "workspace_key = ? AND id = ?",
                    arrayOf(change.workspaceKey, change.entityKey),
                )
            }
            return true
        }
        // An upsert that arrives without a payload is rejected.
        val payload = change.payloadBase64 ?: return false
        // Base64.DEFAULT also decodes the NO_WRAP output written by toSyncChange, and Kotlin's
        // String(ByteArray) reads the bytes as UTF-8. Malformed JSON throws JSONException to the
        // caller.
        val body = JSONObject(String(Base64.decode(payload, Base64.DEFAULT)))
        val decoded = when (change.entityType) {
            "reminder" -> body.decodeReminder(change)
            "todo" -> body.decodeTodo(change)
            else -> return false
        }
        // Replaces the whole row, so each column takes the decoded value and local values for the
        // same key are overwritten.
        writableDatabase.insertWithOnConflict(
            "items",
            null,
            decoded.toValues(),
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        return true
    }

    /**
     * Returns null when the workspace has no row or its cursor is NULL.
     */
    @Synchronized
    fun cursor(workspaceKey: String): String? =
        readableDatabase.query(
            "sync_state",
            arrayOf("cursor"),
            "workspace_key = ?",
            arrayOf(workspaceKey),
            null,
            null,
            null,
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }

    /**
     * Passing successful = true stamps the current time as last_success. The default keeps the
     * earlier stamp through lastSync, and that nested synchronized call works because JVM monitors
     * are reentrant.
     */
    @Synchronized
    fun saveCursor(workspaceKey: String, cursor: String?, successful: Boolean = false) {
        val values = ContentValues().apply {
            put("workspace_key", workspaceKey)
            if (cursor == null) putNull("cursor") else put("cursor", cursor)
            // REPLACE rewrites the whole row, so an unsuccessful save carries the last success over.
            if (successful) put("last_success", System.currentTimeMillis())
            else lastSync(workspaceKey)?.let { put("last_success", it) }
        }
        writableDatabase.insertWithOnConflict(
            "sync_state",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    @Synchronized
    fun lastSync(workspaceKey: String): Long? =
        readableDatabase.query(
            "sync_state",
            arrayOf("last_success"),
            "workspace_key = ?",
            arrayOf(workspaceKey),
            null,
            null,
            null,
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }

    private fun SQLiteDatabase.enqueueChange(change: SyncChange) {
        delete(
            "pending_changes",
            "workspace_key = ? AND entity_type = ? AND entity_key = ?",
            arrayOf(change.workspaceKey, change.entityType, change.entityKey),
        )
        insertOrThrow("pending_changes", null, change.toValues())
    }

    /**
     * Replaces any shadow row for the same entity as it arrives, without comparing revisions.
     */
    private fun storeShadow(change: SyncChange) {
        val values = ContentValues().apply {
            put("workspace_key", change.workspaceKey)
            put("entity_type", change.entityType)
            put("entity_key", change.entityKey)
            put("revision", change.revision)
            put("changed_at", change.changedAt)
            put("device_id", change.deviceID)
            put("mutation", change.mutation)
            if (change.payloadBase64 == null) putNull("payload") else put("payload", change.payloadBase64)
        }
        writableDatabase.insertWithOnConflict(
            "shadow_entities",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * The local row's mutation is derived from its soft-deleted flag. Only an APPLY_REMOTE
     * decision counts as a remote win, and any other result keeps the local row.
     */
    private fun remoteWins(local: LocalItem, remote: SyncChange): Boolean =
        SyncConflictResolver.resolve(
            EntityVersion(
                local.revision,
                local.updatedAt,
                local.lastDeviceID,
                if (local.isSoftDeleted) "tombstone" else "upsert",
                null,
            ),
            EntityVersion(remote.revision, remote.changedAt, remote.deviceID, remote.mutation, null),
        ) == MergeDecision.APPLY_REMOTE

    /**
     * getString and getDouble throw JSONException when id, title or startAt is missing. Optional
     * fields fall back to the device zone, a lead of 0, "standard" and "once", and createdAt falls
     * back to the change time. The revision, update time and device come from the change envelope,
     * not the payload.
     */
    private fun JSONObject.decodeReminder(change: SyncChange) = LocalItem(
        id = getString("id"),
        workspaceKey = change.workspaceKey,
        kind = ItemKind.REMINDER,
        title = getString("title"),
        startAt = SwiftDateCodec.decodeEpochMilliseconds(getDouble("startAt")),
        endAt = optDoubleOrNull("endAt")?.let(SwiftDateCodec::decodeEpochMilliseconds),
        timeZoneIdentifier = optString("scheduleTimeZoneIdentifier", ZoneId.systemDefault().id),
        startAlertLeadMinutes = optInt("startAlertLeadMinutes", 0),
        endAlert = EndAlert.fromWire(optString("endAlertRawValue", "standard")),
        recurrence = Recurrence.fromWire(optString("recurrenceRawValue", "once")),
        recurrenceWeekdayMask = optIntOrNull("recurrenceWeekdayMask"),
        revision = change.revision,
        createdAt = optDoubleOrNull("createdAt")?.let(SwiftDateCodec::decodeEpochMilliseconds) ?: change.changedAt,
        updatedAt = change.changedAt,
        isSoftDeleted = optBoolean("isSoftDeleted", false),
        lastDeviceID = change.deviceID,
    )

    private fun JSONObject.decodeTodo(change: SyncChange): LocalItem {
        val zoneID = optString("createdTimeZoneIdentifier", ZoneId.systemDefault().id)
        // LocalDate.of throws DateTimeException for out-of-range parts such as month 13.
        val date = LocalDate.of(getInt("scheduledYear"), getInt("scheduledMonth"), getInt("scheduledDay"))
        return LocalItem(
            id = getString("id"),
            workspaceKey = change.workspaceKey,
            kind = ItemKind.TODO,
            title = getString("title"),
            startAt = date
                .atTime(LocalTime.NOON)
                .atZone(ZoneId.of(zoneID))
                .toInstant()
                .toEpochMilli(),
            timeZoneIdentifier = zoneID,
            recurrence = Recurrence.fromWire(optString("recurrenceRawValue", "once")),
            recurrenceWeekdayMask = optIntOrNull("recurrenceWeekdayMask"),
            manualSortOrder = optIntOrNull("manualSortOrder"),
            completedAt = optDoubleOrNull("completedAt")?.let(SwiftDateCodec::decodeEpochMilliseconds),
            revision = change.revision,
            createdAt = optDoubleOrNull("createdAt")?.let(SwiftDateCodec::decodeEpochMilliseconds) ?: change.changedAt,
            updatedAt = change.changedAt,
            isSoftDeleted = optBoolean("isSoftDeleted", false),
            lastDeviceID = change.deviceID,
        )
    }

    /**
     * A deleted item is sent as a tombstone with a null payload, even though its JSON is still
     * built. Any other item is sent as an upsert whose JSON is Base64-encoded without line breaks.
     */
    private fun LocalItem.toSyncChange(workspaceKey: String, deviceID: String): SyncChange {
        val payload = when (kind) {
            ItemKind.REMINDER -> reminderPayload()
            ItemKind.TODO -> todoPayload()
        }
        val encoded = if (isSoftDeleted) null else Base64.encodeToString(
            payload.toString().encodeToByteArray(),
            Base64.NO_WRAP,
        )
        // Each call makes a new UUID, which is why removePending cannot match an id read before a
        // later edit.
        return SyncChange(
            id = UUID.randomUUID().toString(),
            workspaceKey = workspaceKey,
            entityType = kind.wireValue,
            entityKey = id,
            mutation = if (isSoftDeleted) "tombstone" else "upsert",
            revision = revision,
            changedAt = updatedAt,
            deviceID = deviceID,
            payloadBase64 = encoded,
        )
    }

    /**
     * Writes the keys that decodeReminder reads, plus version, revision and timestamp fields.
     */
    private fun LocalItem.reminderPayload() = JSONObject().apply {
        put("schemaVersion", 1)
        put("id", id)
        put("title", title)
        put("startAt", SwiftDateCodec.encodeEpochMilliseconds(startAt))
        endAt?.let { put("endAt", SwiftDateCodec.encodeEpochMilliseconds(it)) }
        put("scheduleTimeZoneIdentifier", timeZoneIdentifier)
        put("startAlertLeadMinutes", startAlertLeadMinutes)
        // When there is no end time, the end alert is sent as "none" whatever value is stored.
        put("endAlertRawValue", if (endAt == null) "none" else endAlert.wireValue)
        put("recurrenceRawValue", recurrence.wireValue)
        recurrenceWeekdayMask?.let { put("recurrenceWeekdayMask", it) }
        put("recordVersion", 1)
        put("revision", revision)
        put("createdAt", SwiftDateCodec.encodeEpochMilliseconds(createdAt))
        put("updatedAt", SwiftDateCodec.encodeEpochMilliseconds(updatedAt))
        put("isSoftDeleted", isSoftDeleted)
    }

    /**
     * Sends the schedule as separate year, month and day taken from scheduledDate, which
     * decodeTodo turns back into noon in the creation zone.
     */
    private fun LocalItem.todoPayload() = JSONObject().apply {
        val date = scheduledDate
        put("schemaVersion", 1)
        put("id", id)
        put("title", title)
        put("scheduledYear", date.year)
        put("scheduledMonth", date.monthValue)
        put("scheduledDay", date.dayOfMonth)
        put("createdTimeZoneIdentifier", timeZoneIdentifier)
        put("recurrenceRawValue", recurrence.wireValue)
        recurrenceWeekdayMask?.let { put("recurrenceWeekdayMask", it) }
        manualSortOrder?.let { put("manualSortOrder", it) }
        put("recordVersion", 1)
        put("revision", revision)
        completedAt?.let { put("completedAt", SwiftDateCodec.encodeEpochMilliseconds(it)) }
        put("createdAt", SwiftDateCodec.encodeEpochMilliseconds(createdAt))
        put("updatedAt", SwiftDateCodec.encodeEpochMilliseconds(updatedAt))
        put("isSoftDeleted", isSoftDeleted)
    }

    /**
     * Nullable fields are written as explicit NULLs, so a REPLACE clears values that an older row
     * had set.
     */
    private fun LocalItem.toValues() = ContentValues().apply {
        put("id", id)
        put("workspace_key", workspaceKey)
        put("kind", kind.wireValue)
        put("title", title)
        put("start_at", startAt)
        if (endAt == null) putNull("end_at") else put("end_at", endAt)
        put("time_zone", timeZoneIdentifier)
        put("start_alert_lead", startAlertLeadMinutes)
        put("end_alert", endAlert.wireValue)
        put("recurrence", recurrence.wireValue)
        if (recurrenceWeekdayMask == null) putNull("weekday_mask") else put("weekday_mask", recurrenceWeekdayMask)
        if (manualSortOrder == null) putNull("manual_sort_order") else put("manual_sort_order", manualSortOrder)
        if (completedAt == null) putNull("completed_at") else put("completed_at", completedAt)
        put("revision", revision)
        put("created_at", createdAt)
        put("updated_at", updatedAt)
        put("soft_deleted", if (isSoftDeleted) 1 else 0)
        put("last_device_id", lastDeviceID)
    }

    private fun SyncChange.toValues() = ContentValues().apply {
        put("id", id)
        put("workspace_key", workspaceKey)
        put("entity_type", entityType)
        put("entity_key", entityKey)
        put("mutation", mutation)
        put("revision", revision)
        put("changed_at", changedAt)
        put("device_id", deviceID)
        if (payloadBase64 == null) putNull("payload") else put("payload", payloadBase64)
    }

    /**
     * getColumnIndexOrThrow throws if a column is missing. Nullable columns are checked with
     * isNull first, because getLong and getInt return 0 for NULL.
     */
    private fun Cursor.toItem() = LocalItem(
        id = getString(getColumnIndexOrThrow("id")),
        workspaceKey = getString(getColumnIndexOrThrow("workspace_key")),
        kind = ItemKind.fromWire(getString(getColumnIndexOrThrow("kind"))),
        title = getString(getColumnIndexOrThrow("title")),
        startAt = getLong(getColumnIndexOrThrow("start_at")),
        endAt = getColumnIndexOrThrow("end_at").let { if (isNull(it)) null else getLong(it) },
        timeZoneIdentifier = getString(getColumnIndexOrThrow("time_zone")),
        startAlertLeadMinutes = getInt(getColumnIndexOrThrow("start_alert_lead")),
        endAlert = EndAlert.fromWire(getString(getColumnIndexOrThrow("end_alert"))),
        recurrence = Recurrence.fromWire(getString(getColumnIndexOrThrow("recurrence"))),
        recurrenceWeekdayMask = getColumnIndexOrThrow("weekday_mask").let {
            if (isNull(it)) null else getInt(it)
        },
        manualSortOrder = getColumnIndexOrThrow("manual_sort_order").let {
            if (isNull(it)) null else getInt(it)
        },
        completedAt = getColumnIndexOrThrow("completed_at").let {
            if (isNull(it)) null else getLong(it)
        },
        revision = getLong(getColumnIndexOrThrow("revision")),
        createdAt = getLong(getColumnIndexOrThrow("created_at")),
        updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
        isSoftDeleted = getInt(getColumnIndexOrThrow("soft_deleted")) != 0,
        lastDeviceID = getString(getColumnIndexOrThrow("last_device_id")),
    )

    /**
     * Maps a pending_changes row back to a change, and a NULL payload stays null, as it does for
     * tombstones.
     */
    private fun Cursor.toSyncChange() = SyncChange(
        id = getString(getColumnIndexOrThrow("id")),
        workspaceKey = getString(getColumnIndexOrThrow("workspace_key")),
        entityType = getString(getColumnIndexOrThrow("entity_type")),
        entityKey = getString(getColumnIndexOrThrow("entity_key")),
        mutation = getString(getColumnIndexOrThrow("mutation")),
        revision = getLong(getColumnIndexOrThrow("revision")),
        changedAt = getLong(getColumnIndexOrThrow("changed_at")),
        deviceID = getString(getColumnIndexOrThrow("device_id")),
        payloadBase64 = getColumnIndexOrThrow("payload").let {
            if (isNull(it)) null else getString(it)
        },
    )

    /**
     * An absent key or a JSON null gives null instead of throwing.
     */
    private fun JSONObject.optDoubleOrNull(key: String) =
        if (has(key) && !isNull(key)) getDouble(key) else null

    private fun JSONObject.optIntOrNull(key: String) =
        if (has(key) && !isNull(key)) getInt(key) else null
}
