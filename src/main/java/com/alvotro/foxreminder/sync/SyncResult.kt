/*
 * Outcome of one sync run: its final phase and the count of applied remote changes.
 */
package com.alvotro.foxreminder.sync

import com.alvotro.foxreminder.data.SyncPhase

data class SyncResult(
    val phase: SyncPhase,
    val appliedChanges: Int = 0
)
