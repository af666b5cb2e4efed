/*
 * Renders the sign-in screen, showing either the landing content or the email-code content
 * depending on state.loginPage. The composables hold no state of their own apart from scroll
 * position. Every value comes from AppUiState and every change goes out through a callback, so the
 * caller must supply a new state for anything on screen to change. Landing actions pass through
 * guardTerms, which receives the action and decides whether to run it. On both pages, state.isBusy
 * disables the buttons.
 */
package com.alvotro.foxreminder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvotro.foxreminder.R

/**
 * Any loginPage other than EMAIL shows the landing content. Both branches sit in the same Column,
 * so the remembered scroll state is shared between them and keeps its position when the page
 * switches.
 */
@Composable
fun AuthenticationScreen(
    state: AppUiState,
    onAcceptTerms: (Boolean) -> Unit,
    onOpenEmail: () -> Unit,
    onEmailChanged: (String) -> Unit,
    onCodeChanged: (String) -> Unit,
    onSendCode: () -> Unit,
    onVerify: () -> Unit,
    onBack: () -> Unit,
    onWeChatLogin: () -> Unit,
    guardTerms: (action: () -> Unit) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn comes before fillMaxWidth, so the fill is clamped to at most 620dp on wide
            // screens. verticalScroll comes before padding, so the padding scrolls together with
            // the content instead of staying fixed.
            Column(
                modifier = Modifier
                    .widthIn(max = 620.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 30.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (state.loginPage == LoginPage.EMAIL) {
                    EmailLoginContent(
                        state = state,
                        onEmailChanged = onEmailChanged,
                        onCodeChanged = onCodeChanged,
                        onSendCode = onSendCode,
                        onVerify = onVerify,
                        onBack = onBack,
                    )
                } else {
                    LandingContent(
                        state = state,
                        onAcceptTerms = onAcceptTerms,
                        onOpenEmail = onOpenEmail,
                        onWeChatLogin = onWeChatLogin,
                        guardTerms = guardTerms,
                    )
                }
            }
        }
    }
}

/**
 * Emits its children straight into the caller's Column and relies on that Column's centering and
 * scrolling for its layout.
 */
@Composable
private fun LandingContent(
    state: AppUiState,
    onAcceptTerms: (Boolean) -> Unit,
    onOpenEmail: () -> Unit,
    onWeChatLogin: () -> Unit,
    guardTerms: (action: () -> Unit) -> Unit,
) {
    Image(
        painter = painterResource(R.drawable.app_logo),
        contentDescription = "狐狸提醒",
        modifier = Modifier.size(124.dp),
        contentScale = ContentScale.Fit,
    )
    Spacer(Modifier.height(18.dp))
    Text(
        "狐狸提醒",
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "登录 / 注册",
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Spacer(Modifier.height(36.dp))
    // The click hands onWeChatLogin to guardTerms instead of calling it, so whether the login runs
    // is decided inside guardTerms. The outlined button below works the same way with onOpenEmail.
    Button(
        onClick = { guardTerms(onWeChatLogin) },
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp),
        enabled = !state.isBusy,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF20B15A)),
    ) {
        Text("微信登录", fontSize = 18.sp)
    }
    Spacer(Modifier.height(16.dp))
    OutlinedButton(
        onClick = { guardTerms(onOpenEmail) },
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp),
        enabled = !state.isBusy,
    ) {
        Text("邮箱登录 / 注册", fontSize = 18.sp)
    }

    Spacer(Modifier.height(28.dp))
    HorizontalDivider()
    Spacer(Modifier.height(20.dp))
    // The checkbox mirrors state.termsAccepted, and toggles are reported upward through
    // onAcceptTerms.
    AgreementRow(state.termsAccepted, onAcceptTerms)
}

@Composable
private fun AgreementRow(accepted: Boolean, onAcceptTerms: (Boolean) -> Unit) {
    val uriHandler = LocalUriHandler.current
    // The primary colour is read here, in composable scope, because the buildAnnotatedString
    // lambda is not composable and cannot read MaterialTheme itself.
    val primary = MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The checkbox is controlled: its tick changes only after the caller updates termsAccepted
        // and recomposes with the new value.
        Checkbox(checked = accepted, onCheckedChange = onAcceptTerms)
        val annotated = buildAnnotatedString {
            append("我已阅读并同意狐狸提醒的")
            // Only the two bracketed titles receive the primary colour and medium weight. The
            // joining text keeps the default body style.
            withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Medium)) {
                append("《用户协议》")
            }
            append("和")
            withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Medium)) {
                append("《隐私政策》")
            }
        }
        // The whole annotated text, not each styled span, is one click target, and every tap opens
        // the same fixed URI. The 11dp top padding moves the text down so its first line sits
        // beside the checkbox rather than at the row's top edge.
        Text(
            annotated,
            modifier = Modifier
                .padding(top = 11.dp)
                .clickable { uriHandler.openUri("https://terms.example/user-agreement.html") },
            lineHeight = 22.sp,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Also emits directly into the caller's Column. Both fields are controlled and show only what
 * state.email and state.code currently hold.
 */
@Composable
private fun EmailLoginContent(
    state: AppUiState,
    onEmailChanged: (String) -> Unit,
    onCodeChanged: (String) -> Unit,
    onSendCode: () -> Unit,
    onVerify: () -> Unit,
    onBack: () -> Unit,
) {
    // Using a Box lets the back button align to the start while the title is centred across the
    // full width, so the title does not shift with the button's size.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
            Text("←", fontSize = 30.sp)
        }
        Text("登录 / 注册", modifier = Modifier.align(Alignment.Center), fontSize = 25.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(36.dp))
    OutlinedTextField(
        value = state.email,
        onValueChange = onEmailChanged,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("邮箱") },
        placeholder = { Text("请输入邮箱") },
        singleLine = true,
    )
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = state.code,
        onValueChange = onCodeChanged,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("验证码") },
        trailingIcon = {
            val label = if (state.sendCodeRemaining > 0) "${state.sendCodeRemaining}秒" else "发送验证码"
            Text(
                label,
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .clickable(enabled = state.sendCodeRemaining == 0 && !state.isBusy, onClick = onSendCode),
                color = if (state.sendCodeRemaining > 0) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
            )
        },
        singleLine = true,
    )
    Text(
        "验证码发送后10分钟内有效",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Start,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(28.dp))
    // Verify is enabled only when not busy, the email is non-blank, and the code is exactly six
    // characters long. For example, "12345" keeps the button disabled, while any six characters,
    // digits or not, enable it. The email format is not checked here.
    Button(
        onClick = onVerify,
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp),
        enabled = !state.isBusy && state.email.isNotBlank() && state.code.length == 6,
    ) {
        // While busy, a spinner replaces the icon and label. The button is already disabled at
        // that point, so repeated taps cannot call onVerify again.
        if (state.isBusy) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.CheckCircle, contentDescription = null)
            Spacer(Modifier.size(10.dp))
            Text("下一步", fontSize = 18.sp)
        }
    }
}
