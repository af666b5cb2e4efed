package com.alvotro.foxreminder.data

/**
 * One queued or received change of an entity. payloadBase64 is null for a tombstone.
 */
data class SyncChange(
    val id: String,
    val workspaceKey: String,
    val entityType: String,
    val entityKey: String,
    val mutation: String,
    val revision: Long,
    val changedAt: Long,
    val deviceID: String,
    val payloadBase64: String?,
)
