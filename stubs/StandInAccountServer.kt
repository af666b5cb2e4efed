// Stand-in for the account server, which can't be had here: HTTPS on localhost, for the calls that
// network/FoxReminderApi makes. Used by the tests and the start command only.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInAccountServer(
    keystore: File = File(System.getProperty("stub.keystore")),
    password: String = System.getProperty("stub.keystorePassword", "changeit"),
) : Closeable {
    /** Epoch millis; tests replace it to move time forward. */
    @Volatile
    var clock: () -> Long = System::currentTimeMillis

    /** Every emailed code, as "To: <email> Code: <code>"; it stands in for the mail. */
    val mailLog: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    private class Reply(val status: Int, val body: JSONObject = JSONObject())
    private class PendingCode(val code: String, val sentAt: Long, var used: Boolean = false)

    private class Account(
        val provider: String,
        val subject: String,
        val email: String?,
        val nickname: String,
        val workspaceKey: String,
    ) {
        val log = ArrayList<JSONObject>()
        val loggedIDs = HashSet<String>()
        var preferences: JSONObject? = null
    }

    private class Grant(val account: Account, val expiresAtMillis: Long)

    private val lock = Any()
    private val random = SecureRandom()
    private val codes = HashMap<String, PendingCode>()
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Grant>()

    private val executor: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "stand-in-account-server").apply { isDaemon = true }
    }

    private val server: HttpsServer = sslContext(keystore, password).let { ssl ->
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
        }
    }

    /** Valid after [start]. */
    val baseURL: String
        get() = "https://localhost:" + server.address.port

    fun start(): StandInAccountServer {
        server.executor = executor
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Every request's method and path, in order. */
    val requestLog: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    /** The last code mailed to [email], or null when none was. */
    fun mailedCode(email: String): String? {
        val prefix = "To: ${normalise(email)} Code: "
        return synchronized(mailLog) { mailLog.lastOrNull { it.startsWith(prefix) } }?.removePrefix(prefix)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                requestLog += "${exchange.requestMethod} ${exchange.requestURI.path}"
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val auth = exchange.requestHeaders.getFirst("Authorization")
                synchronized(lock) { route(exchange.requestMethod, exchange.requestURI.path, auth, body) }
            } catch (e: JSONException) {
                fail(400, "malformed request: ${e.message}")
            } catch (e: Exception) {
                fail(500, e.toString())
            }
            val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, auth: String?, body: String): Reply {
        val allowed = when (path) {
            "/v1/auth/email/request", "/v1/auth/email/verify", "/v1/auth/wechat/verify",
            "/sync/v1/push", "/sync/v1/pull" -> setOf("POST")
            "/v1/account/preferences" -> setOf("GET", "PUT")
            else -> return fail(404, "not found")
        }
        if (method !in allowed) return fail(405, "method not allowed")
        val now = clock()
        when (path) {
            "/v1/auth/email/request" -> return requestEmailCode(JSONObject(body), now)
            "/v1/auth/email/verify" -> return verifyEmailCode(JSONObject(body), now)
            "/v1/auth/wechat/verify" -> return verifyWeChatCode(JSONObject(body), now)
        }
        val token = auth?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
        val grant = token?.let { tokens[it] }
        if (grant == null || now >= grant.expiresAtMillis) return fail(401, "not signed in")
        val account = grant.account
        return when {
            path == "/sync/v1/push" -> push(account, JSONObject(body))
            path == "/sync/v1/pull" -> pull(account, JSONObject(body))
            method == "GET" -> account.preferences?.let { Reply(200, it) } ?: fail(404, "no preferences yet")
            else -> putPreferences(account, JSONObject(body), now)
        }
    }

    private fun requestEmailCode(json: JSONObject, now: Long): Reply {
        val email = json.str("email")?.let { normalise(it) }?.takeIf { it.isNotEmpty() }
            ?: return fail(400, "email missing")
        val last = codes[email]
        if (last != null && now - last.sentAt < 60_000L) return fail(429, "asked too soon")
        val code = random.nextInt(1_000_000).toString().padStart(6, '0')
        codes[email] = PendingCode(code, now)
        val line = "To: $email Code: $code"
        mailLog.add(line)
        println(line)
        return Reply(200)
    }

    private fun verifyEmailCode(json: JSONObject, now: Long): Reply {
        val email = json.str("email")?.let { normalise(it) } ?: return fail(400, "email missing")
        val pending = codes[email]
        if (pending == null || pending.used || pending.code != json.str("code")?.trim() ||
            now - pending.sentAt >= CODE_LIFETIME
        ) {
            return fail(401, "wrong or expired code")
        }
        pending.used = true
        return signIn("email", email, email, email.substringBefore('@'), now)
    }

    private fun verifyWeChatCode(json: JSONObject, now: Long): Reply {
        val code = json.str("authorizationCode")?.trim()
        if (code.isNullOrEmpty()) return fail(401, "authorization code missing")
        // Under WeChat's OAuth flow, a server exchanges the authorization code with WeChat for the
        // user's openid. This stub accepts any non-empty code without asking WeChat and makes the
        // code itself the subject. So the same code always signs in to the same account, and each
        // new code creates a new account.
        return signIn("wechat", "wx-$code", null, "微信用户", now)
    }

    private fun signIn(provider: String, subject: String, email: String?, nickname: String, now: Long): Reply {
        val key = "$provider:$subject"
        val isNew = key !in accounts
        val account = accounts.getOrPut(key) {
            Account(provider, subject, email, nickname, UUID.randomUUID().toString())
        }
        val token = UUID.randomUUID().toString()
        val expiresAt = now + SESSION_LIFETIME
        tokens[token] = Grant(account, expiresAt)
        val identity = JSONObject()
            .put("provider", account.provider)
            .put("subject", account.subject)
            .put("email", account.email ?: JSONObject.NULL)
            .put("nickname", account.nickname)
            .put("avatarSeed", account.subject)
            .put("workspaceKey", account.workspaceKey)
        return Reply(
            200,
            JSONObject()
                .put("accessToken", token)
                .put("expiresAt", Instant.ofEpochMilli(expiresAt).toString())
                .put("isNewAccount", isNew)
                .put("identity", identity),
        )
    }

    private fun push(account: Account, json: JSONObject): Reply {
        if (json.str("workspaceKey") != account.workspaceKey) return fail(403, "not your workspace")
        val array = json.getJSONArray("changes")
        // Read every change first, so a malformed one rejects the whole push.
        val changes = List(array.length()) { array.getJSONObject(it) }
        val ids = changes.map { it.getString("id") }
        changes.forEachIndexed { i, change ->
            if (account.loggedIDs.add(ids[i])) account.log.add(change)
        }
        return Reply(
            200,
            JSONObject().put("acceptedChangeIDs", JSONArray(ids)).put("cursor", account.log.size.toString()),
        )
    }

    private fun pull(account: Account, json: JSONObject): Reply {
        if (json.str("workspaceKey") != account.workspaceKey) return fail(403, "not your workspace")
        val cursor = json.str("cursor")
        val position = if (cursor == null) 0 else cursor.trim().toIntOrNull()?.takeIf { it >= 0 }
            ?: return fail(400, "bad cursor")
        val from = minOf(position, account.log.size)
        val page = account.log.subList(from, minOf(from + PAGE_SIZE, account.log.size))
        return Reply(
            200,
            JSONObject().put("changes", JSONArray(page)).put("nextCursor", (position + page.size).toString()),
        )
    }

    private fun putPreferences(account: Account, json: JSONObject, now: Long): Reply {
        val regions = json.getJSONArray("holidayRegions")
        val preferences = JSONObject()
            .put("timeZoneIdentifier", json.getString("timeZoneIdentifier"))
            .put("holidayRegions", JSONArray(List(regions.length()) { regions.getString(it) }))
            .put("revision", (account.preferences?.getLong("revision") ?: 0L) + 1L)
            .put("updatedAt", Instant.ofEpochMilli(now).toString())
        account.preferences = preferences
        return Reply(200, preferences)
    }

    private fun fail(status: Int, message: String) = Reply(status, JSONObject().put("error", message))

    /** A missing key and JSON null both give null. */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)

    private companion object {
        const val CODE_LIFETIME = 10L * 60 * 1000
        const val SESSION_LIFETIME = 30L * 24 * 60 * 60 * 1000
        const val PAGE_SIZE = 50

        fun normalise(email: String) = email.trim().lowercase()

        fun sslContext(keystore: File, password: String): SSLContext {
            val keys = KeyStore.getInstance("PKCS12")
            keystore.inputStream().use { keys.load(it, password.toCharArray()) }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            managers.init(keys, password.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        }
    }
}
