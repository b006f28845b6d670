// Stand-in for the Aliyun OSS SDK's OSSClient (Aliyun's storage can't be had here): objects live on the
// replacement server (stubs/server), so a delete is sent there as DELETE <server>/<objectKey>
// (LocateApi.localUrl) on a background thread, and the outcome goes to the callback on that thread.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.obvetro.loc.util.LocateApi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class OSSClient {
    private static final int TIMEOUT_MS = 15000;

    private final String endpoint;

    /**
     * The context, credential provider and configuration are ignored, so requests go out unsigned,
     * unlike the SDK's client, which signs them with the STS credentials.
     */
    public OSSClient(Context context, String endpoint, OSSStsTokenCredentialProvider credentialProvider,
                     ClientConfiguration configuration) {
        this.endpoint = endpoint.contains("://") ? endpoint : "http://" + endpoint;
    }

    /**
     * Returns nothing, unlike the SDK's asyncDeleteObject, which returns an OSSAsyncTask.
     */
    public void asyncDeleteObject(final DeleteObjectRequest request,
                                  final OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> callback) {
        new Thread("OSSClient-delete") {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String url = LocateApi.localUrl(endpoint + "/" + encodePath(request.getObjectKey()));
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestMethod("DELETE");
                    int status = connection.getResponseCode();
                    if (status >= 200 && status < 300) {
                        callback.onSuccess(request, new DeleteObjectResult(status));
                    } else {
                        callback.onFailure(request, null, new ServiceException(status,
                                status + " " + connection.getResponseMessage()));
                    }
                } catch (IOException e) {
                    callback.onFailure(request, new ClientException(String.valueOf(e.getMessage()), e), null);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /** Percent-encodes each segment of an object key, keeping its slashes. */
    private static String encodePath(String key) throws UnsupportedEncodingException {
        StringBuilder path = new StringBuilder();
        String[] segments = key.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                path.append('/');
            }
            path.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
        }
        return path.toString();
    }
}
