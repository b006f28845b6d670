// Stand-in for xUtils 2's RequestCallBack (xUtils 2 is not served by any registry): progress and outcome of a
// request, called on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Has no onStart or onCancelled hooks, unlike xUtils 2's.
 */
public abstract class RequestCallBack<T> {
    /** total is -1 when the size is unknown. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
