/*
 * Shows a membership purchase screen: it loads sellable packages into a list, lets the user pick
 * one and a payment channel (Alipay or WeChat), places the order, and then polls the account until
 * a VIP expiry date appears. Background threads do the network work and report only by posting
 * messages to MemberHandler, which runs on the main thread and owns all dialog and view updates.
 * Alipay results come back synchronously from PayTask inside PaymentThread. WeChat results arrive
 * later as a broadcast that PayResultReceiver turns into the same messages. A confirmed payment
 * starts a timed refresh loop, and its outcome closes or redirects the screen according to
 * EntrySource.
 */
package com.obvetro.loc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obvetro.loc.R;
import com.obvetro.loc.model.Tally;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.PackageUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.ToastUtil;
import com.obvetro.loc.widget.WarningDialog;
import com.obvetro.loc.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Taps on the back icon, the charge button, the two channel rows and the agreement checkbox all go
 * through onClick below.
 */
public class MemberActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sent once, after a payment, when the refreshed account shows a VIP expiry date.
     */
    public static final String ACTION_PAY_SUCCESS = MemberActivity.class.getName() + ".ACTION_PAY_SUC";
    /**
     * Stays null when no "source" extra was passed; the success path in MemberHandler then falls
     * to its final else branch.
     */
    private EntrySource source; //入口来源
    private LoadingDialog loadingDialog;
    RecyclerView recyclerView;
    private TextView chargeButton;
    private ImageView agreeCheck;
    /**
     * Set once by message 2 and afterwards only cleared and refilled in place, because
     * MemberAdapter and SpacingDecoration read this same list instance.
     */
    private List<Tally> memberList;
    MemberAdapter adapter;
    private LinearLayout aliLayout;
    private LinearLayout wxLayout;
    private MemberHandler handler;
    /**
     * Index into memberList of the chosen package, where -1 means none is chosen and the charge
     * button refuses to pay. Message 2 sets it to 0 on the first non-empty load.
     */
    int selectedIndex = -1;
    /**
     * Holds 0 for Alipay and 1 for WeChat. It stays -1 when the configured channel string names
     * neither, and then the charge button does nothing after its checks.
     */
    private int payChannel = -1;
    private IWXAPI wxApi;
    /**
     * Registered on the application context in onCreate and unregistered on that same context in
     * onDestroy.
     */
    private PayResultReceiver payResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, the login screen is started with request code 0, and
        // onActivityResult finishes this screen unless login returns RESULT_OK. The setup below
        // still runs meanwhile.
        if(!AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED")){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("source", LoginActivity.Source.MemberActivity.name());
            startActivityForResult(intent, 0);
        }
        setContentView(R.layout.activity_member);

        // EntrySource.valueOf throws IllegalArgumentException for a name that is not a constant,
        // so callers must pass an exact enum name.
        String source = getIntent().getStringExtra("source");
        if(!TextUtils.isEmpty(source))
            this.source =  EntrySource.valueOf(source);

        // The handler must exist before ProductLoadThread or PaymentThread is created, since both
        // post their results to it.
        handler = new MemberHandler(this);
        loadingDialog = new LoadingDialog(this);

        payResultReceiver = new PayResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WXPayEntryActivity.ACTION_PAY_RESULT);
        getApplicationContext().registerReceiver(payResultReceiver, intentFilter);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");


        // When the status bar color can be set, the spacer view v_adjust is resized to the status
        // bar height so the content starts below the bar.
        boolean supportPXM = ScreenUtil.setStatusBarColor(this, 0xffffff);
        ScreenUtil.setStatusBarLightMode(this, true);
        if(supportPXM){
            View v_adjust = findViewById(R.id.v_adjust);
            int sh = ScreenUtil.getStatusBarHeight(this);
            ViewGroup.LayoutParams lp = v_adjust.getLayoutParams();
            lp.height = sh;
            v_adjust.setLayoutParams(lp);
        }

        TextView tv_title = findViewById(R.id.tv_title);

        //返回图片
        StateListDrawable backBg = BitmapUtils.createStateDrawable(Color.BLACK, 0x88000000, R.mipmap.back, R.mipmap.back, android.R.attr.state_pressed);
        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        iv_back.setImageDrawable(backBg);

        //标题
        CommonUtils.setBoldText(tv_title);

        View v_bg = findViewById(R.id.v_bg);
        int color_theme = UiUtils.getColorRes(R.color.theme);
        UiUtils.setViewBackground(v_bg, BitmapUtils.createCornerDrawable(ColorUtils.adjustAlpha(color_theme, 0.27f), ScreenUtil.dp2px(15)));

        TextView tv_authority = findViewById(R.id.tv_authTitle);

        ImageView iv_path =  findViewById(R.id.iv_path);
        UiUtils.setViewBackground(iv_path, BitmapUtils.createOvalDrawable(0xffffa416));

        TextView tv_path0 = findViewById(R.id.tv_path1);
        TextView tv_path1 = findViewById(R.id.tv_path2);

        ImageView iv_wallet =  findViewById(R.id.iv_wallet);
        UiUtils.setViewBackground(iv_wallet, BitmapUtils.createOvalDrawable(0xffffa416));

        TextView tv_wallet0 = findViewById(R.id.tv_wallet1);
        TextView tv_wallet1 = findViewById(R.id.tv_wallet2);

        ImageView iv_sos =  findViewById(R.id.iv_sos);
        UiUtils.setViewBackground(iv_sos, BitmapUtils.createOvalDrawable(0xffffa416));
        TextView tv_sos0 = findViewById(R.id.tv_sos1);
        TextView tv_sos1 = findViewById(R.id.tv_sos2);

        LinearLayout ll_bot =  findViewById(R.id.ll_bot);

        int r = ScreenUtil.dp2px(30);
        UiUtils.setViewBackground(ll_bot, BitmapUtils.createRoundRectDrawable(Color.WHITE, new float[]{r, r, r, r, 0, 0, 0, 0}));

        this.recyclerView =  findViewById(R.id.rcv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The decoration reads memberList to find the last row, so it depends on the list that
        // message 2 installs.
        SpacingDecoration sd = this.new SpacingDecoration();
        recyclerView.addItemDecoration(sd);

        //支付方式选择
        LinearLayout ll_payMenu = findViewById(R.id.ll_payMenu);
        ArrayList<String> errorContainer = new ArrayList<>();
        // Errors collect in errorContainer; a null result keeps the default channel string.
        HashMap<String, String> sysParams = LocateApi.getInstance().loadSysParams(errorContainer);
        int r1=0;
        String channelPayChannel = PackageUtils.getMetaDataString("BaiduMobAd_CHANNEL");
        String payChannel = "wechat/alipay"; //默认
        // The server value ADR_PAY_CHANNEL replaces the default only when parameters loaded, the
        // manifest meta-data channel is not the literal "channel", and the value is non-empty.
        if(sysParams != null && !channelPayChannel.equals("channel")){
            String adrPayChannel = sysParams.get("ADR_PAY_CHANNEL");
            if(!TextUtils.isEmpty(adrPayChannel))//如果服务器有值,则使用服务器返回的值
                payChannel = adrPayChannel;
        }

        // r1 counts how many channels the string names, and the chooser row is shown only when
        // both are named. Example: "alipay" gives r1 = 1, hides the menu and fixes payChannel to
        // 0. "wechat/alipay" gives r1 = 2 and also defaults to 0, because Alipay is tested first.
        if (payChannel.contains("wechat")){
            r1=1;
        }
        if (payChannel.contains("alipay")){
            r1++;
        }
        ll_payMenu.setVisibility(r1==2?View.VISIBLE:View.GONE);
        if(payChannel.contains("alipay")){
            this.payChannel=0;
        }
        else if(payChannel.contains("wechat")){
            this.payChannel=1;
        }

        aliLayout = findViewById(R.id.ll_ali);
        aliLayout.setOnClickListener(this);
        RelativeLayout rl_aliSelector = findViewById(R.id.rl_aliSelector);
        View v_aliSelector = findViewById(R.id.v_aliSelector);
        TextView tv_ali=findViewById(R.id.tv_zhifubao);

        int lighttheme = UiUtils.getColorRes(R.color.lightTheme);
        UiUtils.setViewBackground(rl_aliSelector, BitmapUtils.createOutlineStateDrawable(lighttheme, ScreenUtil.dp2px(1)));
        UiUtils.setViewBackground(v_aliSelector, BitmapUtils.createOvalStateDrawable(0xffffff, lighttheme, android.R.attr.state_selected));
        // The selected state drives the outline and oval drawables built with state_selected, so
        // it must mirror payChannel.
        aliLayout.setSelected(this.payChannel==0);

        wxLayout = findViewById(R.id.ll_wx);
        wxLayout.setOnClickListener(this);
        RelativeLayout rl_wxSelector = findViewById(R.id.rl_wxSelector);
        View v_wxSelector = findViewById(R.id.v_wxSelector);
        TextView tv_wx = findViewById(R.id.tv_wx);

        UiUtils.setViewBackground(rl_wxSelector, BitmapUtils.createOutlineStateDrawable(lighttheme, ScreenUtil.dp2px(1)));
        UiUtils.setViewBackground(v_wxSelector, BitmapUtils.createOvalStateDrawable(0xffffff, lighttheme, android.R.attr.state_selected));
        wxLayout.setSelected(this.payChannel==1);

        chargeButton = findViewById(R.id.tv_charge);

        int color_theme1 = UiUtils.getColorRes(R.color.theme);
        StateListDrawable bg = BitmapUtils.createRoundRectStateDrawable(color_theme1, ColorUtils.adjustAlpha(color_theme1, 0.5f), new float[]{ScreenUtil.dp2px(30)}, android.R.attr.state_pressed);
        UiUtils.setViewBackground(chargeButton, bg);

        chargeButton.setOnClickListener(this);

        // Shows the current VIP expiry on the charge button when the account already has one.
        ArrayList<String> accountError = new ArrayList<>();
        UserSession account = LocateApi.getInstance().loadAccount(accountError);
        if(account != null){
            String expire = account.getVipExpireDate();
            if(!TextUtils.isEmpty(expire)){
                String content = "VIP：" + expire;
                chargeButton.setText(content);
                chargeButton.getPaint().setFakeBoldText(true);
            }
        }

        agreeCheck = findViewById(R.id.iv_agree);
        StateListDrawable checkSource = BitmapUtils.createStateDrawable(ColorUtils.adjustAlpha(color_theme, 0.5f), color_theme, R.mipmap.login_agree, R.mipmap.login_agree, android.R.attr.state_selected);
        agreeCheck.setImageDrawable(checkSource);
        agreeCheck.setOnClickListener(this);
        // The box starts checked; the charge button refuses to pay while it is unchecked.
        agreeCheck.setSelected(true);
        TextView tv_hint = findViewById(R.id.tv_agree);
        String agree = getString(R.string.login_privacy_agreement);
        String userAgreement = getString(R.string.login_agreement);
        String privacyAgreement = getString(R.string.login_privacy);
        SpannableString spannedTxt = new SpannableString(agree);
        // Each link span covers the first occurrence of its substring inside the combined
        // agreement text. Type 0 opens the user agreement in AgreementActivity and type 1 opens
        // the privacy text.
        int start = agree.indexOf(userAgreement);
        spannedTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {//用户协议
                Intent intent = new Intent(MemberActivity.this, AgreementActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(0xffc4c4c4);
                ds.setUnderlineText(true);
            }
        }, start, start+userAgreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = agree.indexOf(privacyAgreement);
        spannedTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {//隐私协议
                Intent intent = new Intent(MemberActivity.this, AgreementActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(0xffc4c4c4);
                ds.setUnderlineText(true);
            }
        }, start, start+privacyAgreement.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        tv_hint.setMovementMethod(LinkMovementMethod.getInstance());
        tv_hint.setText(spannedTxt);

        // The thread's constructor shows the loading dialog on this thread before the background
        // fetch begins; message 2 or 3 dismisses it.
        new ProductLoadThread().start();

        ScreenUtil.setTextSize(tv_authority, 2.7F);
        ScreenUtil.setTextSize(tv_path0, 2.0F);
        ScreenUtil.setTextSize(tv_path1, 2.2F);
        ScreenUtil.setTextSize(tv_wallet0, 2.0F);
        ScreenUtil.setTextSize(tv_wallet1, 2.2F);
        ScreenUtil.setTextSize(tv_sos0, 2.0F);
        ScreenUtil.setTextSize(tv_sos1, 2.2F);
        ScreenUtil.setTextSize(chargeButton, 2.8F);
        ScreenUtil.setTextSize(tv_ali, 2.2F);
        ScreenUtil.setTextSize(tv_wx, 2.2F);
        ScreenUtil.setTextSize(tv_hint, 2.2F);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the login launched from onCreate; leaving login without success closes
        // this screen.
        if(requestCode==0 && resultCode!=RESULT_OK){
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_charge:
                // The checks run in order: agreement, then package selection, then channel. Each
                // failure shows a toast and returns before any thread starts.
                if(!agreeCheck.isSelected()){
                    ToastUtil.showToast(getString(R.string.login_agree_hint));
                    return;
                }
                boolean selected = this.selectedIndex!=-1;
                if(!selected){
                    ToastUtil.showToast(getString(R.string.customtoast_select_sellpck));
                    return;
                }
                if(payChannel==0) {
                    PaymentThread mainThread = this.new PaymentThread("ALIPAY");
                    mainThread.start();
                }
                else if(payChannel==1){
                    // For WeChat, the app package is looked up first. NameNotFoundException leaves
                    // packageInfo null, and a warning dialog is shown instead of starting payment.
                    PackageInfo packageInfo = null;
                    try{
                        packageInfo = getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    boolean isAppInstalled = (packageInfo != null);
                    if(!isAppInstalled){
                        String msg = getString(R.string.warning_wx_app_not_installed);
                        new WarningDialog(this, "", msg, getString(R.string.warning_i_know), "").show();
                        return;
                    }
                    PaymentThread wxThread = this.new PaymentThread("WX");
                    wxThread.start();
                }
                break;
            case R.id.ll_ali:
                // Both rows are updated so that exactly one stays selected and matches payChannel.
                payChannel=0;
                aliLayout.setSelected(true);
                wxLayout.setSelected(false);
                break;
            case R.id.ll_wx:
                payChannel=1;
                aliLayout.setSelected(false);
                wxLayout.setSelected(true);
                break;
            case R.id.iv_agree:
                if(agreeCheck.isSelected())
                    agreeCheck.setSelected(false);
                else
                    agreeCheck.setSelected(true);
                break;
        }
    }

    /**
     * Static, so queued and delayed messages hold the activity only through a weak reference, and
     * every message first checks that the activity is still usable. Message codes: 1 and 3 show an
     * error, 2 delivers products, 4 polls the account, 5 and 6 finish the refresh, 7 marks a paid
     * order, and 8 reports a cancel or failure.
     */
    public static final class MemberHandler extends Handler{
        private WeakReference<MemberActivity> activityRef;
        /**
         * Set by message 7; message 4 keeps retrying only while fewer than 60 seconds have passed
         * since this time.
         */
        private long lastPayTime=0; //支付成功的时间戳，超过60秒仍未刷新VIP则提示联系客服

        private MemberHandler(MemberActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MemberActivity activity = activityRef.get();
            if(UiUtils.isActivityUnavailable(activity)){
                return;
            }
            switch (msg.what){
                case 1: //加载或下单时异常
                {
                    // Cases 1 and 3 behave the same way: PaymentThread posts 1 and
                    // ProductLoadThread posts 3, each carrying error text.
                    activity.loadingDialog.dismiss();
                    String text = (String) msg.obj;
                    new WarningDialog(activity, "", text, activity.getString(R.string.warning_ok), "").show();
                    break;
                }
                case 2: //加载产品集合
                    activity.loadingDialog.dismiss();
                    List<Tally> products = (List<Tally>) msg.obj;
                    if(products==null)
                        products = new ArrayList<>();
                    // The first delivery builds the adapter around this list and preselects row 0.
                    // Later deliveries copy into the existing list so the adapter and decoration
                    // keep the same instance, and selectedIndex is left unchanged.
                    if(activity.adapter==null) {
                        activity.memberList = products;
                        activity.adapter = activity.new MemberAdapter();
                        activity.recyclerView.setAdapter(activity.adapter);
                        if(products.size() > 0)
                                activity.selectedIndex = 0;
                    }
                    else {
                        activity.memberList.clear();
                        activity.memberList.addAll(products);
                        activity.adapter.notifyDataSetChanged();
                    }
                    break;
                case 3: //失败请求
                    activity.loadingDialog.dismiss();
                    String err = (String) msg.obj;
                    new WarningDialog(activity, "", err, activity.getString(R.string.warning_ok), "").show();
                    break;
                case 4: //刷新账户VIP状态
                {
                    ArrayList<String> error = new ArrayList<>();
                    // The flag is reset before every load in this polling loop.
                    AppPreferences.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
                    UserSession account = LocateApi.getInstance().loadAccount(error);
                    // After message 7 the first check runs 3 seconds later and repeats every 3
                    // seconds while no expiry date is present and under 60 seconds have passed.
                    // Example: a payment at t = 0 gives checks at 3, 6, 9 seconds and so on. Once
                    // the elapsed time reaches 60, the result is forwarded even if still empty.
                    boolean refreshFail = account == null || TextUtils.isEmpty(account.getVipExpireDate());
                    if(refreshFail && System.currentTimeMillis()-lastPayTime < 60*1000){//如果超过60秒未刷新VIP状态，则发出提示，请联系客户
                        //如果失败则3秒后重试
                        this.sendEmptyMessageDelayed(4, 3000);
                        return;
                    }
                    Message msg1 = obtainMessage();
                    // An error goes out as message 6 with a String obj, which case 5/6 treats as a
                    // missing account.
                    if(error.size() > 0){
                        msg1.what = 6;
                        msg1.obj = error.get(0);
                    }
                    else{
                        msg1.what = 5;
                        msg1.obj = account;
                    }

                    sendMessage(msg1);
                    break;
                }
                case 5: //刷新VIP状态
                case 6:
                {
                    activity.loadingDialog.dismiss();
                    // Only a UserSession obj counts, so message 6, which carries a String, always
                    // ends in the contact dialog.
                    UserSession account = msg.obj instanceof UserSession ? (UserSession) msg.obj : null;
                    if(account != null){
                        try{
                            String expire = account.getVipExpireDate();
                            if(!TextUtils.isEmpty(expire)){
                                String content = "VIP：" + expire;
                                activity.chargeButton.setText(content);
                                activity.chargeButton.getPaint().setFakeBoldText(true);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Without an expiry date, the payment is treated as taken but not credited.
                    // The dialog's OK opens WeChat and copies a fixed contact string to the
                    // clipboard.
                    if(account==null || TextUtils.isEmpty(account.getVipExpireDate())){
                        WarningDialog dialog = new WarningDialog(activity, "", activity.getString(R.string.warning_pay_suc_charge_fail), activity.getString(R.string.warning_contact_us), "");
                        dialog.setCloseVisible(true);
                        dialog.show();
                        dialog.listener = new WarningDialog.WarningListener() {
                            @Override
                            public void onOk() {
                                CommonUtils.launchApp(activity, "com.tencent.mm", activity.getString(R.string.middlemenu_wechat));
                                UiUtils.copyToClipboard("示例客服号");
                                ToastUtil.showToast(activity.getString(R.string.customtoast_copied_user_service_wechat));
                            }

                            @Override
                            public void onCancel() {
                            }
                        };
                        return;
                    }
                    //解锁成功
                    activity.sendBroadcast(new Intent(ACTION_PAY_SUCCESS));
                    // Coming from InCallActivity, the screen restarts it and closes. Path,
                    // AddFriend and Map callers receive RESULT_OK. Wo and the two dialog sources
                    // just close.
                    if(activity.source==EntrySource.InCallActivity){//传递过来，则从通话界面而来
                        ToastUtil.showToast(activity.getString(R.string.customtoast_pay_suc));
                        activity.startActivity(new Intent(activity, InCallActivity.class));
                        activity.finish();
                    }
                    else if(activity.source==EntrySource.PathActiviy || activity.source==EntrySource.AddFriendActivity || activity.source==EntrySource.MapActivity){ //返回结果并直接关闭
                        ToastUtil.showToast(activity.getString(R.string.customtoast_pay_suc));
                        activity.setResult(RESULT_OK);
                        activity.finish();
                    }
                    else if (activity.source==EntrySource.WoActivity||activity.source==EntrySource.DialogRemind||activity.source==EntrySource.DialogHelpMe){
                        ToastUtil.showToast(activity.getString(R.string.customtoast_pay_suc));
                        activity.finish();
                    }
                    else {
                        WarningDialog dialog = new WarningDialog(activity, "", activity.getString(R.string.customtoast_pay_suc_hint_add_friend), activity.getString(R.string.warning_i_know), "");
                        dialog.show();
                        dialog.listener = new WarningDialog.WarningListener() {
                            @Override
                            public void onOk() {
                                Intent intent = new Intent(activity, AddFriendActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }

                            @Override
                            public void onCancel() {
                            }
                        };
                    }
                    break;
                }
                case 7: //充值成功
                {
                    // Records the time that bounds the message 4 retry window, then schedules the
                    // first refresh 3 seconds later. The loading dialog stays up until message 5
                    // or 6 dismisses it.
                    lastPayTime = System.currentTimeMillis();
                    this.sendEmptyMessageDelayed(4, 1000 * 3); //3秒后刷新VIP状态
                    break;
                }
                case 8: //支付取消或失败
                {
                    activity.loadingDialog.dismiss();
                    String content = (String) msg.obj;
                    // The cancel text from either channel is recognized by equality with the
                    // resource string. That case offers a retry whose OK clicks the charge button
                    // again, rerunning all its checks and placing a fresh order.
                    if(content.equals(activity.getString(R.string.customtoast_pay_cancel))){
                        WarningDialog dialog = new WarningDialog(activity, "", content, activity.getString(R.string.warning_pay), activity.getString(R.string.warning_cancel));
                        dialog.show();
                        dialog.listener = new WarningDialog.WarningListener() {
                            @Override
                            public void onOk() {
                                activity.chargeButton.performClick();
                            }

                            @Override
                            public void onCancel() {
                            }
                        };
                        return;
                    }
                    new WarningDialog(activity, "", content, activity.getString(R.string.warning_i_know), "").show();
                    break;
                }
            }
        }
    }

    /**商品集合*/
    final class ProductLoadThread extends Thread {

        /**
         * Runs on the creating thread, here the main thread, so the dialog shows before run
         * starts. run itself only posts message 2 with the package list, or message 3 with the
         * LocException message.
         */
        public ProductLoadThread(){
            loadingDialog.show();
        }

        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            try {
                List<Tally> products = LocateApi.getInstance().getSellPackages();
                msg.what = 2;
                msg.obj = products;
            } catch (LocException e) {
                e.printStackTrace();
                msg.what = 3;
                msg.obj = e.getMessage();
            }

            handler.sendMessage(msg);
        }
    }

    /** 支付线程 */
    final class PaymentThread extends Thread{
        /**
         * Either "ALIPAY" or "WX"; any other value places the order but does nothing with the
         * returned order info.
         */
        private String payType;

        /**
         * As in ProductLoadThread, the dialog is shown from the caller's thread. It is dismissed
         * by message 1 or 8, or by the account refresh that follows message 7.
         */
        public PaymentThread(String payType) {
            this.payType = payType;
            loadingDialog.show();
        }

        @Override
        public void run() {
            try {
                // Reads selectedIndex and memberList as they are when the thread runs; onClick has
                // already checked that an index is chosen.
                int pckId = selectedIndex;
                Tally tally = memberList.get(pckId);
                ArrayList<String> errorContainer = new ArrayList<>();
                // The account is reloaded to obtain the userId for the order. Any collected error
                // is reported as message 1 and ends the thread.
                UserSession account = LocateApi.getInstance().loadAccount(errorContainer);
                if(errorContainer.size() > 0) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = errorContainer.get(0);
                    handler.sendMessage(msg);
                    return;
                }

                String userId = account.userId;

                // The returned order string is passed as-is to PayTask for Alipay, or parsed as
                // JSON for WeChat.
                String orderInfo = LocateApi.getInstance().payOrder(payType, tally.timestamp, userId);
                if(payType.equals("ALIPAY")){
                    PayTask payTask = new PayTask(MemberActivity.this);
                    // payV2 blocks this thread until the Alipay flow returns. resultStatus "9000"
                    // posts 7, "6001" posts 8 with the cancel text, and any other or missing
                    // status posts 8 with the failure text.
                    Map<String, String> resultMap = payTask.payV2(orderInfo, true);
                    String memo = resultMap.get("result");
                    String resultStatus = resultMap.get("resultStatus");
                    if (!TextUtils.isEmpty(resultStatus) && TextUtils.equals(resultStatus, "9000")){
                        handler.sendEmptyMessage(7);
                    }
                    else if (!TextUtils.isEmpty(resultStatus) && TextUtils.equals(resultStatus, "6001")) {
                        Message msg = handler.obtainMessage();
                        msg.what = 8;
                        msg.obj = getString(R.string.customtoast_pay_cancel);
                        handler.sendMessage(msg);
                    }
                    else{
                        Message msg = handler.obtainMessage();
                        msg.what = 8;
                        msg.obj = getString(R.string.customtoast_pay_fail);
                        handler.sendMessage(msg);
                    }
                }
                else if(payType.equals("WX")){
                    // Each PayReq field is read from the matching JSON key, and a missing key
                    // throws JSONException, which is caught below. Nothing is posted after
                    // sendReq; the outcome arrives through PayResultReceiver.
                    JSONObject object = new JSONObject(orderInfo);
                    PayReq request = new PayReq();
                    request.appId = object.getString("appid");
                    request.partnerId = object.getString("partnerid");
                    request.prepayId = object.getString("prepayid");
                    request.nonceStr = object.getString("noncestr");
                    request.timeStamp = object.getString("timestamp");
                    request.packageValue = object.getString("package");
                    request.sign = object.getString("sign");

                    wxApi.sendReq(request);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // Errors other than LocException are wrapped in a LocException built from
                // getErrorMessage with an empty default, so every failure reaches message 1 as
                // text.
                if(!(e instanceof LocException)){
                    LocateApi.getInstance();
                    String errMsg = LocateApi.getErrorMessage(e, "");
                    e = new LocException(errMsg);
                }
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Turns the broadcast from WXPayEntryActivity into handler messages 7 or 8, so the WeChat
     * outcome follows the same paths as Alipay.
     */
    final class PayResultReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || TextUtils.isEmpty(intent.getAction())){
                return;
            }

            String action = intent.getAction();
            if(!TextUtils.isEmpty(action) && action.equals(WXPayEntryActivity.ACTION_PAY_RESULT)){
                Message msg = handler.obtainMessage();
                // A payresult of 0 posts 7. ERR_USER_CANCEL posts 8 with the cancel text, which
                // triggers the retry dialog. -1, which is also the default when the extra is
                // absent, posts 8 saying "unknown reason". Any other code is inserted into the
                // failure text; for example, 3 gives member_pay_failure formatted with "3".
                int payresult = intent.getIntExtra("payresult", -1);
                String msgContent = getString(R.string.member_pay_failure, String.valueOf(payresult));
                if (payresult==0){//支付结果：成功
                    msg.what = 7;
                }
                else if (payresult == BaseResp.ErrCode.ERR_USER_CANCEL){
                    msg.what = 8;
                    msg.obj = getString(R.string.customtoast_pay_cancel);
                }
                else if(payresult==-1){
                    msg.what = 8;
                    msg.obj = getString(R.string.member_pay_failure, "unknown reason");
                }
                else{
                    msg.what = 8;
                    msg.obj = msgContent;
                }

                handler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field after unregistering means unregister is attempted at most once.
        if(payResultReceiver!=null){
            getApplicationContext().unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }
    }

    final class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder>{

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            // Used as read here: total is the number of months and count is the price.
            Tally userPkg = MemberActivity.this.memberList.get(position);
            int count = userPkg.total;
            int price = userPkg.count;
            String title;
            // Month counts 1, 3 and 12 have their own strings. Other multiples of 12 above 12 show
            // years, so 24 gives member_years with "2". Anything else shows months, so 6 gives
            // member_months with "6".
            switch (count){
                case 1:
                    title = getString(R.string.member_one_month);
                    break;
                case 3:
                    title = getString(R.string.member_three_month);
                    break;
                case 12:
                    title = getString(R.string.member_one_year);
                    break;
                default:
                    if(count > 12 && count%12==0)
                        title = getString(R.string.member_years, String.valueOf(count/12));
                    else
                        title = getString(R.string.member_months, String.valueOf(count));
                    break;
            }
            holder.titleView.setText(title);
            String priceText = String.valueOf(price);
            holder.payValueView.setText(priceText);

            // The struck-through reference price is always the price plus 50.
            String originPriceText = String.valueOf(price+50);
            SpannableStringBuilder sssOrigin = new SpannableStringBuilder(originPriceText);
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            sssOrigin.setSpan(strikethroughSpan, 0, originPriceText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.originValueView.setText(sssOrigin);

            // Per-day price, assuming 30-day months and rounded to two decimals:
            // price*100/months/30 is rounded, then divided by 100. Example: a price of 88 over 3
            // months gives 8800/3/30 ≈ 97.78, rounded to 98 and shown as 0.98. The padded value is
            // then located in the formatted string so only it is enlarged 1.5 times.
            String dayValue = " " + String.valueOf(Math.round(price*100f/count/30f)/100f)  + " ";
            String dayValueText = getString(R.string.member_day_value, dayValue);
            SpannableStringBuilder sss = new SpannableStringBuilder(dayValueText);
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.5f);
            int start = dayValueText.indexOf(dayValue);
            sss.setSpan(relativeSizeSpan, start, start+dayValue.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.dayValueView.setText(sss);

            // The selection highlight comes only from this selected state, so all rows must be
            // rebound whenever it changes.
            holder.itemView.setSelected(selectedIndex==position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read from the view at click time instead of being captured
                    // at binding, and NO_POSITION (-1) is ignored. notifyDataSetChanged rebinds
                    // every row so both the old and the new selection redraw.
                    int position = recyclerView.getChildAdapterPosition(view);
                    if(position >= 0) {
                        selectedIndex = position;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return memberList.size();
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = View.inflate(MemberActivity.this, R.layout.recycler_member_sellpck, null);

            MemberViewHolder holder = this.new MemberViewHolder(v);
            float r0 = ScreenUtil.dp2px(30);
            float[] radius = new float[]{r0};
            int bdN = 1, normalBg = 0xffffffff, selectedBg = 0xfffffbf5, selectedBd = 0xfffdc373, normalBd = 0xffe9e9e9;
            StateListDrawable sl = new StateListDrawable();
            GradientDrawable gd = BitmapUtils.createStrokeDrawable(normalBg, normalBd, bdN, radius);
            GradientDrawable gdSelected = BitmapUtils.createStrokeDrawable(selectedBg, selectedBd, bdN, radius);
            // The selected entry is added before the empty state set because a StateListDrawable
            // uses the first matching entry, and the empty set matches any state.
            sl.addState(new int[]{android.R.attr.state_selected}, gdSelected);
            sl.addState(new int[]{}, gd);
            UiUtils.setViewBackground(holder.itemView, sl);

            // The price and the struck-through text switch to the theme color when the row is
            // selected.
            int textColor = 0xff000000, selectedTextColor = UiUtils.getColorRes(R.color.theme);
            ColorStateList csl = BitmapUtils.createColorStateList(textColor, selectedTextColor, android.R.attr.state_selected);
            holder.payValueView.setTextColor(csl);

            int originTextColor = 0xff7d7d7d;
            ColorStateList origCsl = BitmapUtils.createColorStateList(originTextColor, selectedTextColor, android.R.attr.state_selected);
            holder.originValueView.setTextColor(origCsl);

            ScreenUtil.setTextSize(holder.titleView, 2.0F);
            ScreenUtil.setTextSize(holder.payValueView, 3.5F);
            ScreenUtil.setTextSize(holder.originValueView, 2.7F);
            ScreenUtil.setTextSize(holder.dayValueView, 1.9F);

            return holder;
        }

        final class MemberViewHolder extends RecyclerView.ViewHolder{
            private TextView titleView;
            private TextView payValueView;
            private TextView originValueView;
            private TextView dayValueView;

            public MemberViewHolder(View view){
                super(view);
                titleView = view.findViewById(R.id.tv_title);
                payValueView = view.findViewById(R.id.tv_payValue);
                originValueView = view.findViewById(R.id.tv_originValue);
                dayValueView = view.findViewById(R.id.tv_dayValue);
            }
        }
    }

    /**列表间距控制 */
    public final class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every row gets a 40dp horizontal inset on both sides. The first row gets 20dp top
            // and 15dp bottom, the last gets 25dp bottom, and the rest get 15dp bottom. With a
            // single row, only the first-row rule applies.
            int position = parent.getChildAdapterPosition(view);

            int spl_r = ScreenUtil.dp2px(40);
            int top = ScreenUtil.dp2px(20);
            int bot = ScreenUtil.dp2px(15);
            int spacing_short = ScreenUtil.dp2px(15);

            int count = memberList.size();

            if (position == 0) {
                outRect.set(spl_r, top, spl_r, bot);
            }
            else if (position == count - 1) {
                outRect.set(spl_r, 0, spl_r, ScreenUtil.dp2px(25));
            }
            else {
                outRect.set(spl_r, 0, spl_r, spacing_short);
            }
        }
    }

    /**支付入口*/
    public enum EntrySource{
        /**
         * Constant names must match the "source" extra exactly; they decide where the screen goes
         * after a credited payment.
         */
        PathActiviy,
        AddFriendActivity,
        WoActivity,
        DialogRemind,
        DialogHelpMe,
        MapActivity,
        InCallActivity,
    }
}
