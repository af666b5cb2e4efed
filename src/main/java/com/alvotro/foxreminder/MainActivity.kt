/*
 * Hosts the Compose UI and turns its callbacks into platform actions: voice input, WeChat login,
 * and the notification and exact-alarm permission requests. Each result or failure is sent back to
 * AppViewModel, either as recognized text or as a message to show. The result launchers are
 * registered as property initializers because registerForActivityResult must be called before the
 * activity reaches STARTED. On each resume the activity collects a pending WeChat authorization
 * and, when a session exists, starts a sync.
 */
package com.alvotro.foxreminder

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.alvotro.foxreminder.ui.AppViewModel
import com.alvotro.foxreminder.ui.FoxReminderRoot
import com.alvotro.foxreminder.ui.FoxReminderTheme
import com.alvotro.foxreminder.voice.SystemSpeechInput
import com.alvotro.foxreminder.wxapi.WeChatLogin

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    /**
     * A null best result, such as from a cancelled recognition, is ignored rather than passed on.
     */
    private val speechLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        SystemSpeechInput.bestResult(result.data)?.let(viewModel::acceptVoiceText)
    }

    /**
     * Once the user grants the microphone, speech recognition starts at once instead of needing a
     * second tap.
     */
    private val microphonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchSpeech() else viewModel.showMessage("需要麦克风权限才能使用语音输入。")
    }

    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.showMessage(if (granted) "通知权限已开启" else "未开启通知权限，事项将无法弹出提醒。")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            FoxReminderTheme {
                FoxReminderRoot(
                    viewModel = viewModel,
                    onVoiceInput = ::requestSpeech,
                    onWeChatLogin = {
                        WeChatLogin.start(this).onFailure { viewModel.showMessage(it.message ?: "微信登录暂时不可用。") }
                    },
                    onNotificationPermission = ::requestNotificationPermission,
                    onExactAlarmPermission = ::requestExactAlarmPermission
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume because the WeChat flow returns here after leaving the app; a null
        // callback means there is nothing to verify.
        WeChatLogin.consumeCallback(this)?.let(viewModel::verifyWeChatAuthorization)
        if (viewModel.state.session != null) viewModel.synchronize()
    }

    private fun requestSpeech() {
        // Skips the permission dialog when recording is already allowed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            launchSpeech()
        } else {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun launchSpeech() {
        try {
            speechLauncher.launch(SystemSpeechInput.intent())
        } catch (_: ActivityNotFoundException) {
            viewModel.showMessage("本机没有可用的系统语音识别服务，仍可使用手动新建。")
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions grant
        // notifications at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            viewModel.showMessage("通知权限已由系统开启")
        }
    }

    private fun requestExactAlarmPermission() {
        // The exact-alarm settings screen exists from API 31; the package URI opens it for this
        // app, and the result is not observed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    .setData(Uri.parse("package:$packageName"))
            )
        } else {
            viewModel.showMessage("当前系统支持准时提醒")
        }
    }
}
