/*
 * Runs one full sync for the signed-in account. It pushes pending local changes, pulls remote
 * changes from the saved cursor, merges preferences, then reconciles alarms. State lives in the
 * application's database, API client, preferences and session store. A 401 or 403 clears the
 * session and reports SESSION_EXPIRED, and every other failure reports WAITING_FOR_NETWORK.
 */
package com.alvotro.foxreminder.sync

import android.content.Context

import com.alvotro.foxreminder.FoxReminderApplication
import com.alvotro.foxreminder.data.AccountSession
import com.alvotro.foxreminder.data.SyncPhase
import com.alvotro.foxreminder.network.ApiException

class SyncEngine(private val context: Context) {
    private val app = context.applicationContext as FoxReminderApplication

    /**
     * The default loads the stored session at call time; with no session, nothing is sent.
     */
    fun synchronize(session: AccountSession? = app.sessionStore.load()): SyncResult {
        if (session == null) return SyncResult(SyncPhase.SESSION_EXPIRED)
        val workspace = session.identity.workspaceKey
        var appliedChanges = 0
        return try {
            do {
                val pending = app.database.pendingChanges(workspace)
                if (pending.isEmpty()) break
                val response = app.api.push(session.accessToken, workspace, pending)
                app.database.removePending(response.acceptedIDs)
                // Pushing stops when nothing is pending or the server accepts none, so a batch the
                // server keeps rejecting cannot loop forever.
                if (response.acceptedIDs.isEmpty()) break
            } while (true)

            var cursor = app.database.cursor(workspace)
            // Pull remote changes until a pull no longer advances the cursor, at most 100 rounds,
            // saving the cursor whenever it advances.
            for (round in 0 until 100) {
                val result = app.api.pull(session.accessToken, workspace, cursor)
                result.changes.forEach { change ->
                    if (app.database.applyRemote(change)) appliedChanges += 1
                }
                if (result.nextCursor != cursor) {
                    cursor = result.nextCursor
                    app.database.saveCursor(workspace, cursor)
                } else {
                    break
                }
            }
            synchronizePreferences(session)
            // The cursor is saved again with true only after pulls and preferences succeed; the
            // saves inside the loop pass no flag.
            app.database.saveCursor(workspace, cursor, true)
            // Alarms are reconciled after remote changes are applied, so scheduling sees the
            // merged data.
            app.alarmScheduler.reconcileAll()
            SyncResult(SyncPhase.SYNCED, appliedChanges)
        } catch (error: ApiException) {
            if (error.statusCode == 401 || error.statusCode == 403) {
                app.sessionStore.clear()
                SyncResult(SyncPhase.SESSION_EXPIRED)
            } else {
                SyncResult(SyncPhase.WAITING_FOR_NETWORK)
            }
        } catch (error: Exception) {
            SyncResult(SyncPhase.WAITING_FOR_NETWORK)
        }
    }

    private fun synchronizePreferences(session: AccountSession) {
        val remote = app.api.fetchPreferences(session.accessToken)
        // If the server has no preferences, the local time zone and sorted regions are uploaded;
        // otherwise the server values overwrite local ones.
        if (remote == null) {
            app.api.updatePreferences(
                session.accessToken,
                app.preferences.getTimeZoneIdentifier(),
                app.preferences.getHolidayRegions().sorted()
            )
        } else {
            app.preferences.setTimeZoneIdentifier(remote.timeZoneIdentifier)
            app.preferences.setHolidayRegions(remote.holidayRegions.toSet())
        }
    }
}
