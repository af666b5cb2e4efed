/*
 * Outcome of SyncConflictResolver.resolve for two versions of one entity.
 */
package com.alvotro.foxreminder.sync

enum class MergeDecision {
    KEEP_LOCAL,
    APPLY_REMOTE,
    EQUIVALENT
}
