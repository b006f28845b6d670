/*
 * Runs one share request for a caller and reports how it ended. The launching Intent supplies a
 * share type and a ShareContent. Types 0 and 1 go through the Tencent QQ API, and the result
 * returns through onActivityResult to the IUiListener built in onCreate. Types 2 and 3 go through
 * the IWXAPI, and the result returns as an ACTION_SHARE_RESULT broadcast caught by
 * MyBroadcastReceiver, which is registered on the application context and unregistered in
 * onDestroy. Each outcome goes to the static ShareCallback, if one is set, and then the activity
 * finishes; the paused flag also closes it when the user comes back without a result.
 */
package com.obvetro.loc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvetro.loc.model.ShareContent;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQShareActivity extends BaseActivity {

    /**
     * Receives the share outcome: the QQ listener may call any of the three methods, while the
     * broadcast path calls only onSuccess or onFailure.
     */
    public interface ShareCallback {
        void onSuccess();
        void onFailure(String message);
        void onCancel();
    }

    /**
     * Static, so every instance shares it and it is read at the moment a result arrives; the
     * callback set last before that moment is the one notified, and with null the outcome is only
     * logged or dropped.
     */
    private static ShareCallback shareCallback;

    public static void setShareCallback(ShareCallback callback) {
        shareCallback = callback;
    }

    private IUiListener uiListener;
    private MyBroadcastReceiver resultReceiver;

    /**
     * Starting the share app pauses this activity and sets the flag, so the next onResume means
     * the user has come back.
     */
    private boolean paused = false;

    @Override
    protected void onResume() {
        // Android delivers onActivityResult before onResume, so for QQ shares the listener gets to
        // report the result before this close runs.
        super.onResume();
        // returning from the share app closes this screen
        if (paused) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // -1 is the default for a missing extra, so a launch without a share type closes at once;
        // a value other than 0 to 3 starts no share.
        final int shareType = intent.getIntExtra("shareType", -1);
        if (shareType == -1) {
            finish();
            return;
        }
        ShareContent shareContent = (ShareContent) intent.getSerializableExtra("shareContent");
        if (shareContent == null) {
            finish();
            return;
        }

        String title = shareContent.title;
        String url = shareContent.titleUrl;
        String content = shareContent.text;
        String image = shareContent.imagePath;
        String imageUrl = shareContent.imageUrl;

        // Types 0 and 1 build the parameter Bundle for the Tencent API; type 0 targets a QQ friend
        // and type 1 targets Qzone.
        if (shareType == 0 || shareType == 1) {
            Bundle params = new Bundle();
            if (shareType == 0) {
                //手Q好友
                params.putInt("shareType", 0);
                params.putInt("req_type", 1);
                params.putString("title", title);
                params.putString("summary", content);
                params.putString("targetUrl", url);
                params.putString("imageUrl", imageUrl);
            } else {
                params.putInt("shareType", 1);
                params.putInt("req_type", 1);
                params.putString("title", title);
                params.putString("targetUrl", url);
                // The Qzone branch takes its image as a list of URLs, so the single imageUrl is
                // wrapped in a one-item list; it sends no summary.
                ArrayList<String> imageUrls = new ArrayList<>();
                imageUrls.add(imageUrl);
                params.putStringArrayList("imageUrl", imageUrls);
            }
            // A Tencent instance is created for each share; it only needs to live until the
            // listener below is handed the result.
            final Tencent qqApi = Tencent.createInstance("YOUR_QQ_APP_ID", this);

            // Each outcome logs, notifies the callback if one is set, and finishes the activity;
            // this same listener object is passed to onActivityResultData later so the result
            // reaches it.
            uiListener = new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    AppLogger.logError("other","onComplete:" + o.toString());
                    if (shareCallback != null) {
                        shareCallback.onSuccess();
                    }
                    QQShareActivity.this.finish();
                }

                @Override
                public void onError(UiError uiError) {
                    AppLogger.logError("other","UiError:" + uiError.errorMessage);
                    if (shareCallback != null) {
                        shareCallback.onFailure(uiError.errorMessage);
                    }
                    QQShareActivity.this.finish();
                }

                @Override
                public void onCancel() {
                    AppLogger.logError("other","onCancel");
                    if (shareCallback != null) {
                        shareCallback.onCancel();
                    }
                    QQShareActivity.this.finish();
                }
            };

            if (shareType == 0) {
                qqApi.shareToQQ(this, params, uiListener);
            } else {
                qqApi.shareToQzone(this, params, uiListener);
            }

        } else if (shareType == 2 || shareType == 3) {
            // The receiver is registered before sendReq so the result broadcast cannot arrive
            // unheard; it uses the application context, so onDestroy must unregister it through
            // that same context.
            resultReceiver = new MyBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WXEntryActivity.ACTION_SHARE_RESULT);
            getApplicationContext().registerReceiver(resultReceiver, intentFilter);

            // Type 3 posts to the timeline scene and type 2 to a chat session.
            boolean timeline = (shareType == 3);

            IWXAPI api;
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id of this request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            if (timeline) {  // 朋友圈
                // With no local image path a plain text message is sent; on the timeline the text
                // falls back to the title when content is empty.
                if (TextUtils.isEmpty(image)) { // 分享文字
                    WXTextObject textObject = new WXTextObject();
                    textObject.text = TextUtils.isEmpty(content) ? title : content;
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObject;
                    msg.description = TextUtils.isEmpty(content) ? title : content;
                    msg.mediaTagName = "我是mediaTagName啊";
                    req.message = msg;
                } else { // 分享网页
                    // With an image path a webpage message is sent whose thumbnail is loaded from
                    // that local path and encoded as PNG bytes.
                    WXWebpageObject webPage = new WXWebpageObject();
                    webPage.webpageUrl = url;
                    WXMediaMessage msg = new WXMediaMessage(webPage);
                    msg.title = title;
                    msg.description = content;
                    msg.thumbData = BitmapUtils.toPngBytes(BitmapUtils.loadThumbnail(image));
                    req.message = msg;
                }
            } else {  // 微信好友
                if (TextUtils.isEmpty(image)) { // 分享文字
                    WXTextObject textObject = new WXTextObject();
                    // Unlike the timeline branch, the session text uses content with no fallback
                    // to the title.
                    textObject.text = content;
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObject;
                    msg.description = content;
                    msg.mediaTagName = "我是mediaTagName啊";
                    req.message = msg;
                } else { // 分享网页
                    WXWebpageObject webPage = new WXWebpageObject();
                    webPage.webpageUrl = url;
                    WXMediaMessage msg = new WXMediaMessage(webPage);
                    msg.title = title;
                    msg.description = content;
                    msg.thumbData = BitmapUtils.toPngBytes(BitmapUtils.loadThumbnail(image));
                    req.message = msg;
                }
            }
            // The return value of sendReq is not checked; the outcome is reported only through the
            // broadcast handled by MyBroadcastReceiver.
            api.sendReq(req);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QZone / QQ share request codes
        if (requestCode == 10104 || requestCode == 10103) {
            // uiListener is set only for types 0 and 1, so for types 2 and 3 a matching result is
            // ignored here.
            if (uiListener != null) {
                Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only types 2 and 3 register the receiver; clearing the field stops a second unregister.
        if (resultReceiver != null) {
            getApplicationContext().unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    /**
     * An inner class, so it can finish the enclosing activity; a missing or empty "reason" extra
     * counts as success and any other text is passed to onFailure.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (action == null)
                return;

            if (action.equals(WXEntryActivity.ACTION_SHARE_RESULT)) {
                if (shareCallback != null) {
                    String errorReason = intent.getStringExtra("reason");
                    if (TextUtils.isEmpty(errorReason)) {
                        shareCallback.onSuccess();
                    } else {
                        shareCallback.onFailure(errorReason);
                    }
                }
                // The screen closes on a share result even when no callback is set.
                QQShareActivity.this.finish();
            }
        }
    }
}
