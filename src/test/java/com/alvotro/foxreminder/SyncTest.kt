package com.alvotro.foxreminder

import android.database.DatabaseUtils
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.alvotro.foxreminder.data.ItemKind
import com.alvotro.foxreminder.data.LocalItem
import com.alvotro.foxreminder.data.SyncChange
import com.alvotro.foxreminder.data.SyncPhase
import com.alvotro.foxreminder.sync.EntityVersion
import com.alvotro.foxreminder.sync.MergeDecision.APPLY_REMOTE
import com.alvotro.foxreminder.sync.MergeDecision.EQUIVALENT
import com.alvotro.foxreminder.sync.MergeDecision.KEEP_LOCAL
import com.alvotro.foxreminder.sync.SyncConflictResolver.resolve
import com.alvotro.foxreminder.sync.SyncEngine
import com.alvotro.foxreminder.sync.SyncWorker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.time.Instant
import java.util.Base64
import java.util.UUID

@RunWith(AppTestRunner::class)
class SyncTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * This is the device id of the install now set aside; it is null before the first switch, and
     * putString with null removes the key.
     */
    private var otherDeviceID: String? = null

    private fun sync() = assertEquals(SyncPhase.SYNCED, SyncEngine(app).synchronize().phase)

    private fun save(item: LocalItem, ws: String) = app.database.saveLocal(item, ws, app.sessionStore.deviceID)

    /** Puts this install's database and device id aside and takes the other install's (a new one at first). */
    private fun switchInstall() {
        app.database.close()
        val db = app.getDatabasePath("foxreminder-android-v1.sqlite").path
        // Swaps each of the four database files with its .aside twin through a .temp name.
        // File.renameTo returns false instead of throwing when the source is missing, so on the
        // first switch the aside rename does nothing: the live files become .aside and the live
        // name is left empty, which gives the other install a fresh database. The next switch
        // swaps them back.
        listOf("", "-journal", "-wal", "-shm").forEach { end ->
            val (file, aside, temp) = listOf("", ".aside", ".temp").map { File(db + end + it) }
            file.renameTo(temp); aside.renameTo(file); temp.renameTo(aside)
        }
        val id = app.sessionStore.deviceID
        app.getSharedPreferences("foxreminder_session", 0).edit().putString("device_id", otherDeviceID).commit()
        otherDeviceID = id
    }

    @Test
    fun twoInstallsShareMadeEditedCompletedAndDeletedItems() {
        val ws = signIn(server, "two@fox.example").identity.workspaceKey
        val todo = save(LocalItem(kind = ItemKind.TODO, title = "买牛奶", startAt = System.currentTimeMillis()), ws)
        sync()
        switchInstall()
        sync()
        assertEquals("买牛奶", app.database.item(todo.id, ws)!!.title)
        save(todo.copy(title = "买燕麦奶"), ws)
        app.database.setCompleted(todo.id, true, ws, app.sessionStore.deviceID)
        sync()
        switchInstall()
        save(todo.copy(title = "买酸奶"), ws) // revision 2, older than the other install's 3
        sync()
        // The resolver ranks revision before change time, so B's revision 3 replaces A's later
        // revision 2 and brings B's title and completion.
        val merged = app.database.item(todo.id, ws)!!
        assertEquals("买燕麦奶", merged.title)
        assertNotNull(merged.completedAt)
        app.database.softDelete(todo.id, ws, app.sessionStore.deviceID)
        sync()
        switchInstall()
        sync()
        assertEquals(emptyList<LocalItem>(), app.database.listActiveItems(ws))
        // The stale revision 2 was pulled before the tombstone, which keeps the title it finds.
        assertEquals("买燕麦奶", app.database.item(todo.id, ws)!!.title)
    }

    @Test
    fun aSyncPullsUntilTheCursorStopsAdvancing() {
        val ws = signIn(server, "pull@fox.example").identity.workspaceKey
        save(LocalItem(kind = ItemKind.REMINDER, title = "开会", startAt = 0), ws)
        server.requestLog.clear()
        sync()
        assertEquals(2, server.requestLog.count { it == "POST /sync/v1/pull" })
    }

    @Test
    fun preferencesUploadWhenTheServerHasNoneAndOtherwiseReplaceTheDevices() {
        val token = signIn(server, "prefs@fox.example").accessToken
        app.preferences.setTimeZoneIdentifier("Asia/Tokyo")
        app.preferences.setHolidayRegions(setOf("JP", "CN"))
        sync()
        val uploaded = app.api.fetchPreferences(token)!!
        assertEquals("Asia/Tokyo" to listOf("CN", "JP"), uploaded.timeZoneIdentifier to uploaded.holidayRegions)
        app.api.updatePreferences(token, "Europe/Berlin", listOf("DE"))
        sync()
        assertEquals("Europe/Berlin" to setOf("DE"), app.preferences.run { getTimeZoneIdentifier() to getHolidayRegions() })
    }

    @Test
    fun anExpiredSessionReturnsToTheLandingScreen() {
        signIn(server, "expired@fox.example")
        server.clock = { System.currentTimeMillis() + 31L * 24 * 60 * 60 * 1000 }
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForToast("登录已失效，请重新登录。")
                compose.onNodeWithText("登录 / 注册").assertExists()
            }
        } finally {
            // The clock is restored in finally because later tests in this class share the server.
            server.clock = System::currentTimeMillis
        }
        assertNull(app.sessionStore.load())
    }

    @Test
    fun theAppSchedulesOneSyncWorkerWhichSyncs() {
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("foxreminder-account-sync").get().size)
        val ws = signIn(server, "worker@fox.example").identity.workspaceKey
        assertEquals(Result.success(), TestListenableWorkerBuilder<SyncWorker>(app).build().doWork())
        assertNotNull(app.database.lastSync(ws))
        // A later sync saving its cursor midway keeps the last success.
        app.database.saveCursor(ws, "later")
        assertNotNull(app.database.lastSync(ws))
    }

    @Test
    fun resolverRanksRevisionThenChangeTimeThenContentThenDevice() {
        // The helper builds a version from revision, change time, device, mutation and payload.
        // resolve takes the local side first and the remote side second, as the first two checks
        // show.
        fun v(revision: Long, at: Long, device: String, mutation: String = "upsert", payload: String = "p") =
            EntityVersion(revision, at, device, mutation, payload)
        assertEquals(KEEP_LOCAL, resolve(v(2, 1, "a"), v(1, 9, "z")))
        assertEquals(APPLY_REMOTE, resolve(v(1, 9, "z"), v(2, 1, "a")))
        assertEquals(KEEP_LOCAL, resolve(v(1, 9, "a"), v(1, 1, "z")))
        assertEquals(APPLY_REMOTE, resolve(v(1, 1, "z"), v(1, 9, "a")))
        assertEquals(EQUIVALENT, resolve(v(1, 1, "a"), v(1, 1, "z")))
        // Only the payload differs, so the device id decides: z outranks a, and the local side is
        // kept.
        assertEquals(KEEP_LOCAL, resolve(v(1, 1, "z"), v(1, 1, "a", payload = "q")))
        // A tombstone against an upsert also counts as different content, and the remote's device
        // z then outranks a.
        assertEquals(APPLY_REMOTE, resolve(v(1, 1, "a"), v(1, 1, "z", "tombstone")))
    }

    @Test
    fun applyRemoteDecodesSwiftDatesKeepsNewerRowsDeletesAndSetsAsideUnknownTypes() {
        // Feeds one remote change for entity r1 in workspace w from device other and returns
        // whether it was applied. With no fields it is a tombstone with no payload; otherwise it
        // is an upsert whose payload is the fields plus the id, as Base64 JSON.
        fun apply(type: String, revision: Long, vararg fields: Pair<String, Any>) = app.database.applyRemote(
            SyncChange(
                UUID.randomUUID().toString(), "w", type, "r1", if (fields.isEmpty()) "tombstone" else "upsert",
                revision, revision, "other",
                if (fields.isEmpty()) null else Base64.getEncoder().encodeToString(JSONObject(mapOf("id" to "r1", *fields)).toString().toByteArray()),
            ),
        )
        // Payload dates are seconds from this moment, Swift's reference date: 0.0 is 2001-01-01
        // UTC, and 60.5 is 60,500 ms later.
        val y2001 = Instant.parse("2001-01-01T00:00:00Z").toEpochMilli()
        assertTrue(apply("reminder", 2, "title" to "开会", "startAt" to 0.0, "endAt" to 60.5))
        assertEquals(y2001 to y2001 + 60_500, app.database.item("r1", "w")!!.run { startAt to endAt })
        assertFalse(apply("reminder", 1, "title" to "旧", "startAt" to 0.0))
        assertEquals("开会", app.database.item("r1", "w")!!.title)
        val day = arrayOf("scheduledYear" to 2001, "scheduledMonth" to 1, "scheduledDay" to 1)
        assertTrue(apply("todo", 3, "title" to "买牛奶", *day, "createdTimeZoneIdentifier" to "UTC", "completedAt" to 0.0))
        assertEquals(y2001 + 12 * 3_600_000 to y2001, app.database.item("r1", "w")!!.run { startAt to completedAt })
        assertTrue(apply("todo", 4))
        assertTrue(app.database.item("r1", "w")!!.isSoftDeleted)
        // An unknown entity type is not applied but is kept as one row in shadow_entities.
        assertFalse(apply("tag", 5, "name" to "工作"))
        assertEquals(1L, DatabaseUtils.queryNumEntries(app.database.readableDatabase, "shadow_entities", "entity_type = 'tag'"))
    }
}
