// Stand-in for the one-click phone sign-in SDK's ShowAuthPageListener: the answer to opening the sign-in page (1000 = shown).
package com.huawei.ita.listener;

public interface ShowAuthPageListener {
    void getShowAuthStatus(int code, String result);
}
