/*
 * Holds the app's whole screen state in one Compose state value and turns user actions into
 * database, API, alarm and sync work. Each change replaces the state, usually through copy, so
 * Compose redraws from a single source. Email-code and WeChat logins call the API on the IO
 * dispatcher, store the returned session, then start a sync. Local edits write to the database
 * first, update alarms, reload the active item list and then sync. The syncing phase makes sure
 * only one sync pass runs at a time.
 */
package com.alvotro.foxreminder.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.foxreminder.FoxReminderApplication
import com.alvotro.foxreminder.data.AccountSession
import com.alvotro.foxreminder.data.LocalItem
import com.alvotro.foxreminder.data.SyncPhase
import com.alvotro.foxreminder.network.ApiException
import com.alvotro.foxreminder.sync.SyncEngine
import com.alvotro.foxreminder.voice.ChineseVoiceParser
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as FoxReminderApplication
    private val parser = ChineseVoiceParser()
    private val syncEngine = SyncEngine(application)
    /**
     * Read once at construction so the stored session and its items can seed the first state
     * before any network call.
     */
    private val initialSession = app.sessionStore.load()

    /**
     * The setter is private, so state changes only through the methods below. The list holds only
     * items for the session's workspaceKey, and it is empty when there is no session.
     */
    var state by mutableStateOf(
        AppUiState(
            session = initialSession,
            items = initialSession?.identity?.workspaceKey?.let { app.database.listActiveItems(it) }.orEmpty()
        )
    )
        private set

    init {
        // A restored session starts a sync as soon as the view model exists.
        if (state.session != null) synchronize()
    }

    fun selectDestination(value: MainDestination) { state = state.copy(destination = value) }
    fun setLoginPage(value: LoginPage) { state = state.copy(loginPage = value, message = null) }
    fun setTermsAccepted(value: Boolean) { state = state.copy(termsAccepted = value) }
    fun setEmail(value: String) { state = state.copy(email = value.trim()) }
    /**
     * Keeps only digits, at most six. For example, "12a3 4567" becomes "123456".
     */
    fun setCode(value: String) { state = state.copy(code = value.filter(Char::isDigit).take(6)) }
    fun editItem(value: LocalItem?) { state = state.copy(editingItem = value) }
    fun selectDate(value: LocalDate) { state = state.copy(selectedDate = value) }
    fun setVisibleMonth(value: YearMonth) { state = state.copy(visibleMonth = value) }
    fun showMessage(value: String) { state = state.copy(message = value) }
    fun consumeMessage() { state = state.copy(message = null) }

    fun guardTerms(action: () -> Unit) {
        if (!state.termsAccepted) showMessage("请先阅读并同意用户协议和隐私政策。") else action()
    }

    fun sendEmailCode() {
        val email = state.email
        if (!email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) {
            showMessage("请输入正确的邮箱地址。")
            return
        }
        state = state.copy(isBusy = true)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { app.api.requestEmailCode(email) } }
                .onSuccess {
                    // Sets the resend countdown to 60 seconds. beginCountdown then lowers it once
                    // per second.
                    state = state.copy(sendCodeRemaining = 60, isBusy = false, message = "验证码已发送，10分钟内有效。")
                    beginCountdown()
                }
                .onFailure {
                    state = state.copy(isBusy = false, message = errorMessage(it, "验证码发送失败，请稍后重试。"))
                }
        }
    }

    fun verifyEmail() {
        // setCode already caps the code at six digits, so this only rejects shorter input.
        if (state.code.length != 6) {
            showMessage("请输入6位验证码。")
            return
        }
        state = state.copy(isBusy = true)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { app.api.verifyEmailCode(state.email, state.code) } }
                .onSuccess { finishLogin(it) }
                .onFailure { state = state.copy(isBusy = false, message = errorMessage(it, "登录失败，请稍后重试。")) }
        }
    }

    fun verifyWeChatAuthorization(code: String) {
        state = state.copy(isBusy = true)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { app.api.verifyWeChatCode(code) } }
                .onSuccess { finishLogin(it) }
                .onFailure { state = state.copy(isBusy = false, message = errorMessage(it, "微信登录暂时不可用。")) }
        }
    }

    /**
     * The session is saved before the state update so that a restart can restore it. "注册成功" is
     * shown only for new accounts.
     */
    private fun finishLogin(session: AccountSession) {
        app.sessionStore.save(session)
        state = state.copy(
            session = session,
            code = "",
            loginPage = LoginPage.LANDING,
            isBusy = false,
            message = if (session.isNewAccount) "注册成功" else null
        )
        synchronize()
    }

    fun signOut() {
        // Alarms are cancelled while the item ids are still in state, because the reset below
        // empties the list.
        state.items.forEach { app.alarmScheduler.cancel(it.id) }
        app.sessionStore.clear()
        state = AppUiState()
    }

    fun synchronize() {
        // Does nothing without a session or while a pass is already running. The SYNCING phase is
        // replaced by result.phase when the pass ends.
        val session = state.session ?: return
        if (state.syncPhase == SyncPhase.SYNCING) return
        state = state.copy(syncPhase = SyncPhase.SYNCING)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { syncEngine.synchronize(session) }
            // Reads the session back from the store instead of reusing the captured one. If the
            // store is now empty, the items list becomes empty too.
            val updatedSession = app.sessionStore.load()
            state = state.copy(
                session = updatedSession,
                items = updatedSession?.identity?.workspaceKey?.let { app.database.listActiveItems(it) }.orEmpty(),
                syncPhase = result.phase,
                message = if (result.phase == SyncPhase.SESSION_EXPIRED) "登录已失效，请重新登录。" else state.message
            )
        }
    }

    fun saveItem(item: LocalItem) {
        val session = state.session ?: return
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) {
                // saveLocal returns the stored item, and the alarm is scheduled from that item
                // rather than from the input.
                app.database.saveLocal(item, session.identity.workspaceKey, app.sessionStore.deviceID)
            }
            app.alarmScheduler.schedule(saved)
            // Clearing editingItem closes the editor after the save.
            state = state.copy(items = app.database.listActiveItems(session.identity.workspaceKey), editingItem = null)
            synchronize()
        }
    }

    fun deleteItem(item: LocalItem) {
        val session = state.session ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Marks the item as deleted rather than removing it, then cancels its alarm by id.
                app.database.softDelete(item.id, session.identity.workspaceKey, app.sessionStore.deviceID)
            }
            app.alarmScheduler.cancel(item.id)
            state = state.copy(items = app.database.listActiveItems(session.identity.workspaceKey), editingItem = null)
            synchronize()
        }
    }

    fun toggleTodo(item: LocalItem) {
        val session = state.session ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Passes true only when the item is not yet completed, so a completed item is set
                // back to open. Alarms are left unchanged.
                app.database.setCompleted(
                    item.id,
                    item.completedAt == null,
                    session.identity.workspaceKey,
                    app.sessionStore.deviceID
                )
            }
            state = state.copy(items = app.database.listActiveItems(session.identity.workspaceKey))
            synchronize()
        }
    }

    fun acceptVoiceText(text: String) {
        // Falls back to the device zone when the stored identifier fails to parse.
        val timeZone = runCatching { ZoneId.of(app.preferences.getTimeZoneIdentifier()) }.getOrDefault(ZoneId.systemDefault())
        // Words such as 明天 count from today's date in that zone, not in the device's.
        val parsed = parser.parse(text, now = LocalDateTime.now(timeZone), zone = timeZone)
        if (parsed == null) {
            showMessage("没有识别到明确的事项，请换一种说法。")
        } else {
            // The parsed item opens the editor instead of being saved, so the user confirms it
            // first.
            state = state.copy(editingItem = parsed.item)
        }
    }

    fun updateSyncedPreferences(timeZone: String, regions: Set<String>) {
        app.preferences.setTimeZoneIdentifier(timeZone)
        // An empty region set is stored as "CN". Both preferences are saved locally even when
        // there is no session.
        app.preferences.setHolidayRegions(regions.ifEmpty { setOf("CN") })
        val session = state.session ?: return
        state = state.copy(isBusy = true)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Regions are read back from preferences and sorted, so the upload sends the
                    // stored set in a fixed order.
                    app.api.updatePreferences(session.accessToken, timeZone, app.preferences.getHolidayRegions().sorted())
                }
            }.onSuccess { state = state.copy(isBusy = false, message = "设置已同步") }
                .onFailure { state = state.copy(isBusy = false, message = "设置已保存在本机，联网后会重试。") }
        }
    }

    private fun beginCountdown() {
        viewModelScope.launch {
            // The loop checks once per second and stops at zero. coerceAtLeast keeps the value
            // from going below zero.
            while (state.sendCodeRemaining > 0) {
                delay(1_000)
                state = state.copy(sendCodeRemaining = (state.sendCodeRemaining - 1).coerceAtLeast(0))
            }
        }
    }

    private fun errorMessage(error: Throwable, fallback: String): String {
        // Maps 401, 429 and 503 to specific messages. Any other code, or an error that is not an
        // ApiException, uses the fallback.
        return when ((error as? ApiException)?.statusCode) {
            401 -> "验证码错误或已失效。"
            429 -> "操作太频繁，请稍后再试。"
            503 -> "服务暂时不可用，请稍后再试。"
            else -> fallback
        }
    }
}
