// Stand-in for the one-click phone sign-in SDK's GetPrePhoneInfoListener: the answer to fetching the phone number ahead of login (1022 = fetched).
package com.huawei.ita.listener;

public interface GetPrePhoneInfoListener {
    void getPhoneInfoStatus(int code, String result);
}
