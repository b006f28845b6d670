/*
 * Passes its launch intent to the WeChat SDK with itself as handler and finishes at once, like the
 * share screen. A payment response reaching onResp is rebroadcast with its raw error code, so
 * interpreting the code is left entirely to receivers of ACTION_PAY_RESULT.
 */
package com.obvetro.loc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this screen with the result of a payment. It broadcasts ACTION_PAY_RESULT with the
 * result code as int "payresult" (0 paid, BaseResp.ErrCode.ERR_USER_CANCEL cancelled, other
 * failures) and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String ACTION_PAY_RESULT = WXPayEntryActivity.class.getName() + ".ACTION_PAY_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two-argument factory leaves the signature check at the SDK's default.
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent(ACTION_PAY_RESULT);
        // errCode goes out unchanged as an int.
        intent.putExtra("payresult", resp.errCode);
        sendBroadcast(intent);
    }
}
