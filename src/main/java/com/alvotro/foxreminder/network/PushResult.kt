/*
 * Holds the change IDs the server accepted and an optional cursor.
 */
package com.alvotro.foxreminder.network

data class PushResult(
    val acceptedIDs: List<String>,
    val cursor: String?,
)
