/*
 * Picks the winning version of one entity. The higher revision wins first, then the later
 * changedAt, and identical mutation and payload report EQUIVALENT.
 */
package com.alvotro.foxreminder.sync

object SyncConflictResolver {
    fun resolve(local: EntityVersion, remote: EntityVersion): MergeDecision {
        if (local.revision != remote.revision) {
            return if (local.revision > remote.revision) MergeDecision.KEEP_LOCAL
            else MergeDecision.APPLY_REMOTE
        }
        if (local.changedAt != remote.changedAt) {
            return if (local.changedAt > remote.changedAt) MergeDecision.KEEP_LOCAL
            else MergeDecision.APPLY_REMOTE
        }
        if (local.mutation == remote.mutation && local.payload == remote.payload) {
            return MergeDecision.EQUIVALENT
        }
        // Equal stamps but different content fall back to the lexically greater deviceID, so both
        // devices pick the same version; equal IDs apply remote.
        return if (local.deviceID > remote.deviceID) MergeDecision.KEEP_LOCAL
        else MergeDecision.APPLY_REMOTE
    }
}
