// Stand-in for the Tencent LBS search SDK's HttpResponseListener: the answer to a search query.
package com.tencent.lbssearch.httpresponse;

public interface HttpResponseListener<T> {
    void onSuccess(int statusCode, T object);

    void onFailure(int statusCode, String responseString, Throwable throwable);
}
