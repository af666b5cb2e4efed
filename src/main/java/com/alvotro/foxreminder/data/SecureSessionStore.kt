package com.alvotro.foxreminder.data

import android.content.Context
import org.json.JSONObject
import java.util.UUID

/**
 * The signed-in session, kept in the app's private storage across restarts, and the install's
 * device id.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("foxreminder_session", Context.MODE_PRIVATE)

    /**
     * Made once, on first use, and kept for the life of the install.
     */
    val deviceID: String
        @Synchronized get() = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    fun load(): AccountSession? = prefs.getString("session", null)?.let { parseSession(JSONObject(it)) }

    fun save(session: AccountSession) {
        val identity = session.identity
        val json = JSONObject()
            .put("accessToken", session.accessToken)
            .put("expiresAt", session.expiresAt)
            .put("isNewAccount", session.isNewAccount)
            .put(
                "identity",
                JSONObject()
                    .put("provider", identity.provider)
                    .put("subject", identity.subject)
                    .put("email", identity.email ?: JSONObject.NULL)
                    .put("nickname", identity.nickname)
                    .put("avatarSeed", identity.avatarSeed)
                    .put("workspaceKey", identity.workspaceKey),
            )
        prefs.edit().putString("session", json.toString()).apply()
    }

    fun clear() {
        prefs.edit().remove("session").apply()
    }

    companion object {
        /**
         * The server's session JSON; a missing required field throws JSONException.
         */
        fun parseSession(json: JSONObject): AccountSession {
            val identity = json.getJSONObject("identity")
            return AccountSession(
                accessToken = json.getString("accessToken"),
                expiresAt = json.getString("expiresAt"),
                isNewAccount = json.optBoolean("isNewAccount", false),
                identity = AccountIdentity(
                    provider = identity.getString("provider"),
                    subject = identity.getString("subject"),
                    email = if (identity.isNull("email")) null else identity.getString("email"),
                    nickname = identity.getString("nickname"),
                    avatarSeed = identity.getString("avatarSeed"),
                    workspaceKey = identity.getString("workspaceKey"),
                ),
            )
        }
    }
}
