/*
 * Holds an account's provider, subject, nickname, avatar seed and workspace key; email may be
 * null.
 */
package com.alvotro.foxreminder.data

data class AccountIdentity(
    val provider: String,
    val subject: String,
    val email: String?,
    val nickname: String,
    val avatarSeed: String,
    val workspaceKey: String
)
