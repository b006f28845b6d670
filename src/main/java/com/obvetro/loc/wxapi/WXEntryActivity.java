/*
 * Hands its launch intent to the WeChat SDK's handleIntent with itself as the event handler, then
 * finishes without showing anything. A share response reaching onResp is turned into an app
 * broadcast, so receivers registered for ACTION_SHARE_RESULT learn the outcome from the "reason"
 * extra.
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
 * WeChat opens this screen with the result of a share. It broadcasts ACTION_SHARE_RESULT with
 * "reason" empty on success, or the error text (the error code when WeChat gives none), and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Prefixed with the class name so the action stays distinct from other apps' actions.
     */
    public static final String ACTION_SHARE_RESULT = WXEntryActivity.class.getName() + ".ACTION_SHARE_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument is the SDK's signature-check flag, turned off here.
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        String reason = "";
        // Success leaves reason empty, which is how receivers tell it from a failure.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // Falls back to the numeric code when errStr is null or empty.
            reason = resp.errStr != null && !resp.errStr.isEmpty() ? resp.errStr : String.valueOf(resp.errCode);
        }
        Intent intent = new Intent(ACTION_SHARE_RESULT);
        intent.putExtra("reason", reason);
        sendBroadcast(intent);
    }
}
