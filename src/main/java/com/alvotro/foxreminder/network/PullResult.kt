/*
 * Holds one pull's decoded changes and the optional cursor for the next pull.
 */
package com.alvotro.foxreminder.network

import com.alvotro.foxreminder.data.SyncChange

data class PullResult(
    val changes: List<SyncChange>,
    val nextCursor: String?,
)
