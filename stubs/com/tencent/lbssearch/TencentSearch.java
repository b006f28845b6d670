// Stand-in for the Tencent LBS search client (reverse geocoding and POI search are answered by Tencent's web
// service, which can't be had here): each query fails through the listener, as the SDK reports a service it
// can't reach, on the main thread.
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;

import java.io.IOException;

public class TencentSearch {
    public TencentSearch(Context context) {
    }

    public void geo2address(Geo2AddressParam param, HttpResponseListener<BaseObject> listener) {
        fail(listener);
    }

    public void search(SearchParam param, HttpResponseListener<BaseObject> listener) {
        fail(listener);
    }

    private static void fail(final HttpResponseListener<BaseObject> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String message = "search service unreachable: no geocoder or POI data on this machine";
                listener.onFailure(-1, message, new IOException(message));
            }
        });
    }
}
