/*
 * Pairs an access token and its expiry string with the account identity, flagging newly created
 * accounts.
 */
package com.alvotro.foxreminder.data

data class AccountSession(
    val accessToken: String,
    val expiresAt: String,
    val isNewAccount: Boolean,
    val identity: AccountIdentity
)
