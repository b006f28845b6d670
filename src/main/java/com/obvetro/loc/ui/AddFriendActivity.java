/*
 * Checks a country code and phone number, sends a friend request to the server on a worker thread,
 * then sends an IM invite through the bound IMService. onCreate binds the service and onDestroy
 * unbinds it, so imBinder is only set between onServiceConnected and onDestroy. The country picker
 * writes countryCode and send() reads it. The login and contact screens report back through
 * onActivityResult, told apart by the two request codes.
 */
package com.obvetro.loc.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.StringUtils;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.SearchDialog;
import com.obvetro.loc.widget.SuccessDialog;
import com.obvetro.loc.widget.ToastUtil;
import com.obvetro.loc.widget.WarningDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds a friend by phone number: the country code comes from the country picker (SearchDialog), the
 * number is typed or picked from the contacts (SearchContactActivity). The request goes to the
 * server, where the person asked finds it among the location-share requests, and an invite (chat
 * message type 34) goes to them over IM. Needs a login; without one the login screen opens first,
 * and cancelling it closes this screen.
 */
public class AddFriendActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for onActivityResult: a login that does not end with RESULT_OK finishes this
     * screen, and a picked contact fills the number field.
     */
    private static final int REQUEST_LOGIN = 0;
    private static final int REQUEST_CONTACT = 1;

    private TextView codeText;
    private EditText phoneInput;
    /**
     * Starts at +86, the case send() treats as a national number; the picker replaces it with the
     * chosen code.
     */
    private String countryCode = "+86";
    private LoadingDialog loadingDialog;
    /**
     * Null until the service connects and again after onDestroy; while it is null, send() still
     * makes the server request but skips the invite.
     */
    private IMService.ImBinder imBinder;

    /**
     * True only when bindService accepted the binding, so onDestroy unbinds only a binding that
     * was made.
     */
    private boolean imBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            imBinder = (IMService.ImBinder) service;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        // The layout is still built below after the login screen is started, so this screen is
        // ready if the login returns RESULT_OK.
        if (!AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED")) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        }
        loadingDialog = new LoadingDialog(this);
        codeText = findViewById(R.id.tv_code);
        codeText.setText(countryCode);
        phoneInput = findViewById(R.id.et_phone);
        codeText.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_contact).setOnClickListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);
        // Bound through the application context, so onDestroy must unbind through that same
        // context.
        imBound = getApplicationContext().bindService(new Intent(this, IMService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imBound) {
            imBound = false;
            getApplicationContext().unbindService(serviceConnection);
            imBinder = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_code:
                showCountryPicker();
                break;
            case R.id.tv_contact:
                startActivityForResult(new Intent(this, SearchContactActivity.class), REQUEST_CONTACT);
                break;
            case R.id.tv_send:
                send();
                break;
        }
    }

    /** Country codes with their names (country_codes and country_names go item by item). */
    private void showCountryPicker() {
        String[] codes = getResources().getStringArray(R.array.country_codes);
        TypedArray names = getResources().obtainTypedArray(R.array.country_names);
        // Maps each code to the resource id of the name at the same index; a missing name gives id
        // 0, and a repeated code keeps the last name.
        HashMap<String, Integer> indexer = new HashMap<>();
        for (int i = 0; i < codes.length; i++) {
            indexer.put(codes[i], names.getResourceId(i, 0));
        }
        // The TypedArray must be recycled once its ids are copied into the map as plain ints.
        names.recycle();
        SearchDialog dialog = new SearchDialog(this, Arrays.asList(codes), indexer);
        dialog.listener = new SearchDialog.OnCountrySelectedListener() {
            @Override
            public void onSelected(Map<String, String> result) {
                // The dialog returns the code under "country_code"; send() later compares this
                // value with "+86".
                countryCode = result.get("country_code");
                codeText.setText(countryCode);
            }
        };
        dialog.show();
    }

    /**
     * The number as the server knows accounts: the national number for +86, otherwise with its
     * country code. Empty, malformed or own numbers get a message and nothing is sent.
     */
    private void send() {
        String digits = StringUtils.normalizePhone(phoneInput.getText().toString());
        if (TextUtils.isEmpty(digits)) {
            ToastUtil.showToast(getString(R.string.customtoast_phone_number_should_not_be_null));
            return;
        }
        boolean china = "+86".equals(countryCode);
        // With +86 the digits must be 1 followed by ten more digits (11 in all); with any other
        // code, 5 to 15 digits.
        if (!StringUtils.matchesRegex(china ? "1\\d{10}" : "\\d{5,15}", digits)) {
            ToastUtil.showToast(getString(R.string.customtoast_phone_number_wrong));
            return;
        }
        // Example: code +44 with digits 123456 gives "+44123456", while +86 keeps the bare digits.
        final String phone = china ? digits : countryCode + digits;
        ArrayList<String> errors = new ArrayList<>();
        UserSession self = LocateApi.getInstance().loadAccount(errors);
        // Both forms are compared because the stored number may be with or without its code; if
        // the account fails to load, this check is skipped and the request is still sent.
        if (errors.isEmpty() && self != null && (phone.equals(self.phoneNumber) || digits.equals(self.phoneNumber))) {
            ToastUtil.showToast(getString(R.string.addfri_hint_no_input_self_num));
            return;
        }
        // Dismissed on the UI thread in every outcome, even when the screen is already finishing.
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                String error = null;
                try {
                    // A network call, which is why it runs on this thread; a LocException skips
                    // the invite and its message becomes the warning text.
                    String askedId = LocateApi.getInstance().addFriend(phone);
                    if (imBinder != null) {
                        // the invite; as in FollowMeFragment, a failed fill or send does not undo the request
                        ChatMessage invite = new ChatMessage();
                        try {
                            ChatMessage.MessageContent content = invite.new MessageContent();
                            content.text = getString(R.string.chatdetail_receive_invite_loc);
                            content.locationDesc = "";
                            content.latitude = -1;
                            content.longitude = -1;
                            invite.fillOutgoing(content, 34, "", askedId, phone);
                        } catch (LocException e) {
                            e.printStackTrace();
                        }
                        imBinder.sendMessage(invite);
                    }
                } catch (LocException e) {
                    error = e.getMessage();
                }
                // Copied into a final local for the UI runnable; null means the request succeeded.
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        // The loading dialog is dismissed first, so it never outlives the
                        // activity; a finishing screen shows no result dialog.
                        if (isFinishing()) {
                            return;
                        }
                        if (message != null) {
                            new WarningDialog(AddFriendActivity.this, "", message, getString(R.string.warning_i_know), "").show();
                            return;
                        }
                        SuccessDialog success = new SuccessDialog(AddFriendActivity.this,
                                getString(R.string.success_msg_add_fri_request_suc), getString(R.string.success_continue_add));
                        success.listener = new SuccessDialog.OnContinueListener() {
                            @Override
                            public void onContinue() {
                                // Clears only the number for the next friend; the chosen country
                                // code stays.
                                phoneInput.setText("");
                            }
                        };
                        success.show();
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any login result other than RESULT_OK, including back, closes this screen because it
        // needs a login.
        if (requestCode == REQUEST_LOGIN && resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK && data != null) {
            // The picked number comes in the "number" extra and is normalised like typed input; it
            // is validated only when sent.
            phoneInput.setText(StringUtils.normalizePhone(data.getStringExtra("number")));
        }
    }
}
