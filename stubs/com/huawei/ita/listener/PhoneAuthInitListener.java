// Stand-in for the one-click phone sign-in SDK's PhoneAuthInitListener: the answer to init (1022 = ready).
package com.huawei.ita.listener;

public interface PhoneAuthInitListener {
    void getInitStatus(int code, String result);
}
