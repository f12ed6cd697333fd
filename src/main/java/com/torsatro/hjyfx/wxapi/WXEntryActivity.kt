package com.torsatro.hjyfx.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.torsatro.hjyfx.base.BaseApplication

/**
 * Where WeChat answers: the code of a granted login goes to BaseApplication.wxCode, which
 * StarUpActivity logs in with when it resumes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        /**
         * Kept in the companion, as this activity exists only while it relays one answer.
         */
        private var wxType = 0

        /**
         * What the app last asked WeChat for: 201 a login, 202 an image share.
         */
        fun setWxType(type: Int) {
            wxType = type
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BaseApplication.INSTANCE.wxApi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current when an instance is reused.
        setIntent(intent)
        BaseApplication.INSTANCE.wxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        // Finishes at once. This activity only relays and shows nothing.
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Only a granted answer to a login request sets the code. Cancelled or denied logins and
        // share answers leave wxCode as it was.
        if (wxType == 201 && resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            BaseApplication.INSTANCE.wxCode = resp.code
        }
        finish()
    }
}
