package com.alvotro.foxreminder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvotro.foxreminder.FoxReminderApplication
import com.alvotro.foxreminder.data.EndAlert
import com.alvotro.foxreminder.data.SyncPhase
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun SettingsScreen(
    state: AppUiState,
    expanded: Boolean,
    viewModel: AppViewModel,
    onNotificationPermission: () -> Unit,
    onExactAlarmPermission: () -> Unit,
) {
    val app = LocalContext.current.applicationContext as FoxReminderApplication
    val preferences = app.preferences
    val identity = state.session?.identity
    var timeZoneText by remember { mutableStateOf(preferences.getTimeZoneIdentifier()) }
    var regionsText by remember { mutableStateOf(preferences.getHolidayRegions().sorted().joinToString(", ")) }
    var lead by remember { mutableStateOf(preferences.getDefaultStartAlertLeadMinutes()) }
    var endAlert by remember { mutableStateOf(preferences.getDefaultEndAlert()) }
    var spoken by remember { mutableStateOf(preferences.getSpokenReminderEnabled()) }
    // Re-read whenever the phase changes, so a finished sync shows its new time.
    val lastSync = remember(state.syncPhase) { identity?.let { app.database.lastSync(it.workspaceKey) } }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .then(if (expanded) Modifier.widthIn(max = 720.dp) else Modifier)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("设置", fontSize = 28.sp, fontWeight = FontWeight.Bold)

            Section("账号") {
                Text(identity?.nickname.orEmpty(), style = MaterialTheme.typography.bodyLarge)
                identity?.email?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                OutlinedButton(onClick = viewModel::signOut) { Text("退出登录") }
            }

            Section("权限") {
                OutlinedButton(onClick = onNotificationPermission, modifier = Modifier.fillMaxWidth()) {
                    Text("通知权限")
                }
                OutlinedButton(onClick = onExactAlarmPermission, modifier = Modifier.fillMaxWidth()) {
                    Text("准时提醒权限")
                }
            }

            Section("时区与节假日") {
                OutlinedTextField(
                    value = timeZoneText,
                    onValueChange = { timeZoneText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("时区") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = regionsText,
                    onValueChange = { regionsText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("节假日地区") },
                    singleLine = true,
                )
                Button(
                    onClick = {
                        val zone = timeZoneText.trim()
                        if (runCatching { ZoneId.of(zone) }.isFailure) {
                            viewModel.showMessage("请输入正确的时区，例如 Asia/Shanghai")
                        } else {
                            viewModel.updateSyncedPreferences(
                                zone,
                                regionsText.split(',', '，', ' ')
                                    .map { it.trim().uppercase() }
                                    .filter { it.isNotEmpty() }
                                    .toSet(),
                            )
                        }
                    },
                    enabled = !state.isBusy,
                ) {
                    Text("保存设置")
                }
            }

            Section("提醒默认值") {
                OptionChips("开始提醒", leadOptions, lead, ::leadLabel) {
                    lead = it
                    preferences.setDefaultStartAlertLeadMinutes(it)
                }
                OptionChips("结束提醒", EndAlert.entries, endAlert, { it.title }) {
                    endAlert = it
                    preferences.setDefaultEndAlert(it)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("语音播报提醒", modifier = Modifier.weight(1f))
                    Switch(
                        checked = spoken,
                        onCheckedChange = {
                            spoken = it
                            preferences.setSpokenReminderEnabled(it)
                        },
                    )
                }
            }

            Section("同步") {
                Text("同步状态：" + state.syncPhase.label())
                Text(
                    "上次同步：" + (lastSync?.let {
                        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    } ?: "从未同步"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Button(onClick = viewModel::synchronize, enabled = state.syncPhase != SyncPhase.SYNCING) {
                    Text("立即同步")
                }
            }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        content()
    }
    HorizontalDivider()
}

private fun SyncPhase.label(): String = when (this) {
    SyncPhase.IDLE -> "未同步"
    SyncPhase.SYNCING -> "同步中"
    SyncPhase.SYNCED -> "已同步"
    SyncPhase.WAITING_FOR_NETWORK -> "等待网络"
    SyncPhase.SESSION_EXPIRED -> "登录已失效"
}
