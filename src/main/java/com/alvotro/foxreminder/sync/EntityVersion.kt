/*
 * Holds one version of a synced entity for conflict comparison.
 */
package com.alvotro.foxreminder.sync

data class EntityVersion(
    val revision: Long,
    val changedAt: Long,
    val deviceID: String,
    val mutation: String,
    val payload: String?
)
