/*
 * Covers the signed-out flows on MainActivity: the landing screen and the terms checkbox that
 * gates both sign-in buttons, email sign-up with code checks that survives a restart, and WeChat
 * sign-in completed by a callback into WXEntryActivity.
 */
package com.alvotro.foxreminder

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.alvotro.foxreminder.data.SecureSessionStore
import com.alvotro.foxreminder.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SignInTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Maps the email label to field 0 and any other label, here the code, to field 1.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction())[if (label == "邮箱") 0 else 1]

    @Test
    fun startShowsLandingAndTermsGateTheSignInButtons() {
        ActivityScenario.launch(MainActivity::class.java).use {
            listOf("狐狸提醒", "登录 / 注册", "微信登录", "邮箱登录 / 注册").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("邮箱登录 / 注册").performClick()
            // Before the terms box is checked, the sign-in button only shows this toast.
            compose.waitForToast("请先阅读并同意用户协议和隐私政策。")
            compose.onNodeWithText("我已阅读", substring = true).performScrollTo().performClick()
            // Tapping the terms sentence starts a view intent for the documents.
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("邮箱登录 / 注册").performClick()
            compose.onNodeWithText("发送验证码").assertExists()
            // The back arrow returns to the landing buttons.
            compose.onNodeWithText("←").performClick()
            compose.onNodeWithText("微信登录").assertExists()
        }
    }

    @Test
    fun emailSignInRegistersAndStaysSignedInAfterRestart() {
        val email = "new@fox.example"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("邮箱登录 / 注册").performClick()
            field("邮箱").performTextInput("fox")
            compose.onNodeWithText("发送验证码").performClick()
            // The malformed address only produces this toast.
            compose.waitForToast("请输入正确的邮箱地址。")
            field("邮箱").performTextClearance()
            field("邮箱").performTextInput(email)
            compose.onNodeWithText("发送验证码").performClick()
            compose.waitForToast("验证码已发送，10分钟内有效。")
            // The resend countdown starts at 60 seconds.
            compose.onNodeWithText("60秒").assertExists()
            val code = server.mailedCode(email)!!
            // Picks a six-digit code certain to differ from the mailed one.
            field("验证码").performTextInput(if (code == "000000") "111111" else "000000")
            compose.onNodeWithText("下一步").performClick()
            compose.waitForToast("验证码错误或已失效。")
            field("验证码").performTextClearance()
            field("验证码").performTextInput(code)
            compose.onNodeWithText("下一步").performClick()
            compose.waitForToast("注册成功")
            compose.waitForText("今天")
        }
        // A new SecureSessionStore reads the session from storage, and the second launch goes
        // straight to the main screens.
        assertEquals(email, SecureSessionStore(app).load()!!.identity.email)
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("日历") }
    }

    @Test
    fun weChatWaitsForConfigurationAndSignsInWithACallbackCode() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("微信登录").performClick()
            compose.waitForToast("微信登录正在等待开放平台配置。")
            // Feeds WXEntryActivity a successful auth response carrying a code.
            Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
                .onResp(SendAuth.Resp().apply { code = "code-42"; errCode = 0 })
            // Moving the scenario to STARTED and back to RESUMED resumes MainActivity, after which
            // the today screen is expected.
            it.moveToState(Lifecycle.State.STARTED)
            it.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("今天")
        }
        assertEquals("wechat", app.sessionStore.load()!!.identity.provider)
    }
}
