// Stand-in for the WeChat SDK's WXAPIFactory (WeChat is a host program that is not on this machine): the
// IWXAPI it makes sees WeChat as not installed, so sendReq hands nothing on and returns false, unless a
// test's own call to setWXAppInstalled(true) says WeChat is there; even then WeChat never answers by itself
// (no share or payment succeeds on its own). WeChat's answers reach the app's wxapi screens as an intent
// whose extras handleIntent reads as the SDK does: "_wxapi_command_type" (int; 3 and 4 are requests from
// WeChat, others answers), "_wxapi_baseresp_errcode" (int), "_wxapi_baseresp_errstr" and
// "_wxapi_baseresp_transaction"; only a test that starts such a screen with these extras plays WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class WXAPIFactory {
    private static volatile boolean wxAppInstalled;

    private WXAPIFactory() {
    }

    /** For tests: whether the WeChat app counts as installed; stays so until set back. */
    public static void setWXAppInstalled(boolean installed) {
        wxAppInstalled = installed;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // The app id and checkSignature are ignored, so every API made here shares the one static
        // flag, unlike the WeChat SDK's, which is bound to its app id.
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return wxAppInstalled;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // The request's fields are never checked, unlike the WeChat SDK, which rejects a
                // request whose fields are incomplete.
                return wxAppInstalled;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("_wxapi_command_type") || handler == null) {
                    return false;
                }
                int type = intent.getIntExtra("_wxapi_command_type", 0);
                if (type == 3 || type == 4) {
                    BaseReq req = new BaseReq() {
                    };
                    req.transaction = intent.getStringExtra("_wxapi_basereq_transaction");
                    handler.onReq(req);
                } else {
                    BaseResp resp = new BaseResp() {
                    };
                    resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_COMM);
                    resp.errStr = intent.getStringExtra("_wxapi_baseresp_errstr");
                    resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
                    handler.onResp(resp);
                }
                return true;
            }
        };
    }
}
