// Stand-in for the one-click phone sign-in SDK's StartLoginListener: the answer to signing in (1000 = signed in; result is JSON with "token").
package com.huawei.ita.listener;

public interface StartLoginListener {
    void getStartLoginStatus(int code, String result);
}
