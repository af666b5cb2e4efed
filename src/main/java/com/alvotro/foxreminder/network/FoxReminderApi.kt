/*
 * Client for a JSON-over-HTTPS backend that covers email and WeChat code login, account
 * preferences, and cursor-based push and pull of sync changes. Each public method builds an
 * org.json body and sends it through request. Any status outside 200..299 becomes an ApiException
 * carrying that status, except that fetchPreferences returns null on 404. Success bodies are
 * parsed with org.json getters, which throw JSONException when a required field is missing. The
 * instance keeps no state besides the base URL, so the bearer token and sync cursor are passed in
 * on each call.
 */
package com.alvotro.foxreminder.network

import com.alvotro.foxreminder.data.AccountPreferences
import com.alvotro.foxreminder.data.AccountSession
import com.alvotro.foxreminder.data.SecureSessionStore
import com.alvotro.foxreminder.data.SyncChange
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class FoxReminderApi(
    // The setting foxreminder.apiBaseURL points runs and tests at another server.
    private val baseURL: String = System.getProperty("foxreminder.apiBaseURL") ?: "https://api.app.example",
) {
    /**
     * Only the status is checked here; the success body is ignored.
     */
    fun requestEmailCode(email: String) {
        val response = request("POST", "/v1/auth/email/request", JSONObject().put("email", email))
        if (response.status !in 200..299) {
            throw ApiException(response.status, "验证码发送失败")
        }
    }

    fun verifyEmailCode(email: String, code: String): AccountSession {
        val response = request("POST", "/v1/auth/email/verify", JSONObject().put("email", email).put("code", code))
        if (response.status !in 200..299) {
            throw ApiException(response.status, "验证码错误或已失效")
        }
        // If no response stream was available, the body is "", and the JSONObject constructor
        // throws JSONException for it.
        return SecureSessionStore.parseSession(JSONObject(response.body))
    }

    fun verifyWeChatCode(code: String): AccountSession {
        val response = request(
            "POST",
            "/v1/auth/wechat/verify",
            JSONObject().put("authorizationCode", code),
        )
        if (response.status !in 200..299) {
            throw ApiException(response.status, "微信登录暂时不可用")
        }
        return SecureSessionStore.parseSession(JSONObject(response.body))
    }

    fun fetchPreferences(token: String): AccountPreferences? {
        val response = request("GET", "/v1/account/preferences", token = token)
        // This check must stay ahead of the 2xx test, otherwise a 404 would be thrown instead of
        // being returned as null.
        if (response.status == 404) {
            return null
        }
        if (response.status !in 200..299) {
            throw ApiException(response.status, "设置同步失败")
        }
        return parsePreferences(JSONObject(response.body))
    }

    fun updatePreferences(
        token: String,
        timeZoneIdentifier: String,
        holidayRegions: List<String>,
    ): AccountPreferences {
        // An empty holidayRegions list is sent as [] and is not left out.
        val body = JSONObject()
            .put("timeZoneIdentifier", timeZoneIdentifier)
            .put("holidayRegions", JSONArray(holidayRegions))
        // The result comes from the server's reply, so revision and updatedAt reflect what the
        // server stored.
        val response = request("PUT", "/v1/account/preferences", body, token)
        if (response.status !in 200..299) {
            throw ApiException(response.status, "设置同步失败")
        }
        return parsePreferences(JSONObject(response.body))
    }

    fun push(token: String, workspaceKey: String, changes: List<SyncChange>): PushResult {
        val body = JSONObject()
            .put("workspaceKey", workspaceKey)
            .put("changes", JSONArray(changes.map { it.toJson() }))
        val response = request("POST", "/sync/v1/push", body, token)
        if (response.status !in 200..299) {
            throw ApiException(response.status, "内容上传失败")
        }
        val json = JSONObject(response.body)
        // acceptedChangeIDs is required and throws JSONException if it is absent, while cursor may
        // be missing or JSON null.
        val accepted = json.getJSONArray("acceptedChangeIDs")
        return PushResult(
            acceptedIDs = List(accepted.length()) { accepted.getString(it) },
            cursor = json.optNullableString("cursor"),
        )
    }

    fun pull(token: String, workspaceKey: String, cursor: String?): PullResult {
        val body = JSONObject().put("workspaceKey", workspaceKey)
        // A null cursor is written as JSONObject.NULL because org.json's put removes the key when
        // given a plain null, which would leave the key out of the body.
        if (cursor == null) body.put("cursor", JSONObject.NULL) else body.put("cursor", cursor)
        val response = request("POST", "/sync/v1/pull", body, token)
        if (response.status !in 200..299) {
            throw ApiException(response.status, "内容下载失败")
        }
        val json = JSONObject(response.body)
        val changes = json.getJSONArray("changes")
        return PullResult(
            changes = List(changes.length()) { parseChange(changes.getJSONObject(it)) },
            nextCursor = json.optNullableString("nextCursor"),
        )
    }

    private fun parsePreferences(json: JSONObject): AccountPreferences {
        val regions = json.getJSONArray("holidayRegions")
        return AccountPreferences(
            timeZoneIdentifier = json.getString("timeZoneIdentifier"),
            holidayRegions = List(regions.length()) { regions.getString(it) },
            revision = json.getLong("revision"),
            updatedAt = json.getString("updatedAt"),
        )
    }

    /**
     * The wire key "payload" maps to payloadBase64, and both an absent key and JSON null give
     * null.
     */
    private fun parseChange(json: JSONObject) = SyncChange(
        id = json.getString("id"),
        workspaceKey = json.getString("workspaceKey"),
        entityType = json.getString("entityType"),
        entityKey = json.getString("entityKey"),
        mutation = json.getString("mutation"),
        revision = json.getLong("revision"),
        changedAt = json.getLong("changedAt"),
        deviceID = json.getString("deviceID"),
        payloadBase64 = json.optNullableString("payload"),
    )

    /**
     * This is the counterpart of parseChange; a null payload is written as JSONObject.NULL so that
     * the key is always present.
     */
    private fun SyncChange.toJson() = JSONObject()
        .put("id", id)
        .put("workspaceKey", workspaceKey)
        .put("entityType", entityType)
        .put("entityKey", entityKey)
        .put("mutation", mutation)
        .put("revision", revision)
        .put("changedAt", changedAt)
        .put("deviceID", deviceID)
        .put("payload", payloadBase64 ?: JSONObject.NULL)

    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
    ): Response {
        // trimEnd removes trailing slashes from the base, so a base ending in "/" joined with a
        // path starting with "/" gives a single slash.
        val url = URL("${baseURL.trimEnd('/')}$path")
        // This throws IllegalArgumentException, which is not an IOException, before any connection
        // is opened.
        require(url.protocol == "https") { "FoxReminder API must use HTTPS" }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds: 20 s to connect and 30 s to read.
            connectTimeout = 20_000
            readTimeout = 30_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The auth endpoints pass no token, so they send no Authorization header.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        // disconnect runs in finally, so the connection is released even when writing or reading
        // throws.
        try {
            if (body != null) {
                // doOutput has to be set before outputStream is used, and requests without a body
                // never open it.
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            // For error statuses inputStream throws, so errorStream is read instead; errorStream
            // can be null, and then the body becomes "".
            val stream = if (status in 200..399) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return Response(status, text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * An absent key and an explicit JSON null both give null.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null

    private data class Response(val status: Int, val body: String)
}
