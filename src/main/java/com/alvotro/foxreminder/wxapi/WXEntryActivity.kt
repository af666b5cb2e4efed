/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent hand the incoming intent to the SDK,
 * which calls back onReq or onResp. A successful auth response's code is saved through
 * WeChatLogin.storeCallback, then MainActivity is brought forward and this activity closes.
 */
package com.alvotro.foxreminder.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.alvotro.foxreminder.MainActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, "", true).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one, not the intent that
        // first created the activity.
        setIntent(intent)
        WXAPIFactory.createWXAPI(this, "", true).handleIntent(intent, this)
    }

    /**
     * Requests coming from WeChat are not handled; the activity just closes.
     */
    override fun onReq(request: BaseReq?) = finish()

    override fun onResp(response: BaseResp?) {
        if (response != null && response.type == ConstantsAPI.COMMAND_SENDAUTH &&
            response.errCode == BaseResp.ErrCode.ERR_OK
        ) {
            // Only a SendAuth.Resp with a non-blank code is stored; any other response class or a
            // blank code gives null, and nothing is saved.
            val code = (response as? SendAuth.Resp)?.code?.takeIf { it.isNotBlank() }
            if (code != null) WeChatLogin.storeCallback(this, code)
        }
        // Runs for every response, failed or not, so the user always returns to MainActivity;
        // CLEAR_TOP removes activities above an existing MainActivity instance.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
