// Stand-in for the Aliyun OSS SDK's OSSCompletedCallback: the outcome of an asynchronous OSS call.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

public interface OSSCompletedCallback<T1, T2> {
    void onSuccess(T1 request, T2 result);

    /** Exactly one of clientException and serviceException is given. */
    void onFailure(T1 request, ClientException clientException, ServiceException serviceException);
}
