// Stand-in for the one-click phone sign-in SDK's click callback of a custom view added to the sign-in page.
package com.huawei.ita.listener;

import android.content.Context;
import android.view.View;

public interface CustomInterface {
    void onClick(Context context, View view);
}
