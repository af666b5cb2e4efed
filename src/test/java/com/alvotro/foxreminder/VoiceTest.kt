/*
 * Tests voice input in two ways. The first drives MainActivity through the microphone-permission
 * request and the speech-recognizer activity by answering the intents Robolectric records. It
 * checks the toasts for a denial, an unparsed phrase and a missing recognizer, then has a phrase
 * fill the editor and be saved. The rest pass phrases straight to ChineseVoiceParser at a fixed
 * moment and compare a one-line rendering of its item.
 */
package com.alvotro.foxreminder

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.speech.RecognizerIntent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.alvotro.foxreminder.voice.ChineseVoiceParser
import org.junit.Rule
import org.junit.Test
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(AppTestRunner::class)
class VoiceTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun clickVoice() = compose.onNodeWithContentDescription("语音输入").performClick()

    @Test
    fun voiceInputAsksForTheMicrophoneAndMakesAnItem() {
        // 明天 counts in the preferences' zone: one whose date is not the device's.
        val here = listOf("Etc/GMT-14", "Etc/GMT+12").map(ZoneId::of).first { LocalDate.now(it) != LocalDate.now() }
        app.preferences.setTimeZoneIdentifier(here.id)
        val workspace = signIn(server, "voice@fox.example").identity.workspaceKey
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Answers the last activity started for a result.
        fun answer(data: (Intent) -> Intent) = shadowOf(activity).nextStartedActivityForResult.intent.let {
            shadowOf(activity).receiveResult(it, Activity.RESULT_OK, data(it))
            compose.waitForIdle()
        }
        fun permit(result: Int) = answer {
            assertEquals(RECORD_AUDIO, it.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!.single())
            Intent(it).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        }
        fun hear(phrase: String) = answer {
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, it.action)
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase))
        }
        clickVoice()
        permit(PERMISSION_DENIED)
        compose.waitForToast("需要麦克风权限才能使用语音输入。")
        clickVoice()
        permit(PERMISSION_GRANTED)
        hear("提醒我开会")
        compose.waitForToast("没有识别到明确的事项，请换一种说法。")
        // The permission is granted at app level so the next click skips the request. With
        // activity checks on, starting the recognizer intent then fails because no registered
        // activity handles it.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        shadowOf(app).checkActivities(true)
        clickVoice()
        compose.waitForToast("本机没有可用的系统语音识别服务，仍可使用手动新建。")
        shadowOf(app).checkActivities(false)
        clickVoice()
        hear("明天下午3点到5点开会")
        listOf("新建事项", "开会", "${LocalDate.now(here).plusDays(1)}", "15:00", "17:00").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(10_000) { app.database.listActiveItems(workspace).any { it.title == "开会" } }
    }

    private val zone = ZoneId.of("Asia/Shanghai")
    private val time = DateTimeFormatter.ofPattern("d HH:mm").withZone(zone)

    /** Kind, title, recurrence, start and end (day HH:mm) of a phrase heard on 7 March 2025, 09:00. */
    private fun parse(text: String) = ChineseVoiceParser().parse(text, LocalDateTime.of(2025, 3, 7, 9, 0), zone)?.item?.run {
        listOfNotNull(kind, title, recurrence, startAt, endAt).joinToString(" ") { if (it is Long) time.format(Instant.ofEpochMilli(it)) else "$it" }
    }

    @Test
    fun phrasesGiveKindTitleRecurrenceAndTimes() = mapOf(
        "明天下午3点到5点开会" to "REMINDER 开会 ONCE 8 15:00 8 17:00",
        "每天早上8点提醒我吃药" to "REMINDER 吃药 DAILY 7 08:00",
        "记一下买牛奶" to "TODO 买牛奶 ONCE 7 12:00",
        "明天下午3点开会2小时" to "REMINDER 开会 ONCE 8 15:00 8 17:00", // not 开会小时
    ).forEach { (text, expected) -> assertEquals(text, expected, parse(text)) }

    /**
     * Worked cases: 后天 is 7 + 2 = 9, and 一刻 and 三刻 add 15 and 45 minutes. 中午1点 is 13:00, while
     * 凌晨12点 is midnight. An end of 1点 after a 23:00 start rolls to day 8.
     */
    @Test
    fun dayAndTimeWordsSetStartAndEnd() = mapOf(
        "后天上午9点半开会" to "9 09:30",
        "下午3点一刻开会" to "7 15:15",
        "晚上8点三刻开会" to "7 20:45",
        "明晚8点开会" to "8 20:00",
        "十一点开会" to "7 11:00",
        "中午12点开会" to "7 12:00",
        "中午1点开会" to "7 13:00",
        "凌晨12点开会" to "7 00:00",
        "晚上11点到1点开会" to "7 23:00 8 01:00",
        "下午3点开会30分钟" to "7 15:00 7 15:30",
    ).forEach { (text, times) -> assertEquals(text, "REMINDER 开会 ONCE $times", parse(text)) }
}
