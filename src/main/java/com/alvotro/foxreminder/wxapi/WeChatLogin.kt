/*
 * Starts a WeChat authorization request and passes the returned code to the app through private
 * SharedPreferences. WXEntryActivity writes the code with storeCallback. consumeCallback then
 * reads it once and deletes it, so a code is handed out only a single time.
 */
package com.alvotro.foxreminder.wxapi

import android.app.Activity
import android.content.Context

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatLogin {
    private const val PREFS = "wechat_callback"

    fun isConfigured() = "".isNotBlank()

    /**
     * A failed check becomes a failed Result holding an IllegalStateException with that message,
     * rather than being thrown to the caller.
     */
    fun start(activity: Activity): Result<Unit> = runCatching {
        check(isConfigured()) { "微信登录正在等待开放平台配置。" }
        val api = WXAPIFactory.createWXAPI(activity, "", true)
        check(api.isWXAppInstalled) { "请先安装微信。" }
        api.registerApp("")
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // The timestamp makes the state value differ between requests.
            state = "foxreminder-${System.currentTimeMillis()}"
        }
        check(api.sendReq(request)) { "无法打开微信登录。" }
    }

    fun storeCallback(context: Context, code: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("authorization_code", code).apply()
    }

    fun consumeCallback(context: Context): String? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = preferences.getString("authorization_code", null)
        // After removal, later calls return null until storeCallback saves a new code.
        if (code != null) preferences.edit().remove("authorization_code").apply()
        return code
    }
}
