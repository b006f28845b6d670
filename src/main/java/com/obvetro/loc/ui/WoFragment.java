/*
 * On every resume it reloads the account for the "me" tab header. It shows the nickname and number
 * only when the login flag is set, the load reported no errors and a number is present; otherwise
 * it shows the login prompt. A tap anywhere on the view checks the login flag again and opens the
 * matching screen.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.LocateApi;

import java.util.ArrayList;

/**
 * The "me" tab: the account's name and phone number as WoActivity's header shows them, or the login
 * prompt. A tap opens the login screen, or WoActivity for the rest of the page.
 */
public class WoFragment extends BaseFragment implements View.OnClickListener {
    private TextView nameText;
    private TextView numberText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wo, container, false);
        nameText = rootView.findViewById(R.id.tv_name);
        numberText = rootView.findViewById(R.id.tv_number);
        rootView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ArrayList<String> errors = new ArrayList<>();
        UserSession user = LocateApi.getInstance().loadAccount(errors);
        // All three conditions must hold; for example, a logged-in account with an empty phone
        // number still shows the login prompt and hides the number.
        boolean shown = AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED") && errors.isEmpty()
                && !TextUtils.isEmpty(user.phoneNumber);
        // A shown account without a nickname falls back to the wo_name string.
        nameText.setText(!shown ? getString(R.string.wo_to_login)
                : TextUtils.isEmpty(user.nickName) ? getString(R.string.wo_name) : user.nickName);
        numberText.setText(shown ? user.phoneNumber : "");
        numberText.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        boolean logined = AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED");
        // The flag is read at tap time, so a login made since the last resume already opens
        // WoActivity.
        startActivity(new Intent(getActivity(), logined ? WoActivity.class : LoginActivity.class));
    }
}
