/*
 * Pairs an OSS delete with a CountDownLatch so that the caller can block until the request ends.
 * The constructor does not build the callback without a stored security token. Each outcome counts
 * the latch down once, so a latch of 1 is released on success and on failure alike.
 */
package com.obvetro.loc.util;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;

import java.util.concurrent.CountDownLatch;

/**
 * Ends the wait for an OSS delete: counts the latch down when the delete succeeds or fails, and logs
 * a failure.
 */
public final class DeleteObjectCallback implements OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> {
    private final CountDownLatch latch;

    /**
     * A delete needs the upload token that api.refreshUploadToken() stores; without one it is not
     * started.
     */
    public DeleteObjectCallback(LocateApi api, CountDownLatch latch) throws LocException {
        // Throwing here stops the caller before any delete request is made.
        if (TextUtils.isEmpty(AppPreferences.getInstance().getString("KEY_STR_SECURITY_TOKEN"))) {
            throw new LocException("no upload token");
        }
        this.latch = latch;
    }

    @Override
    public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
        latch.countDown();
    }

    @Override
    public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
        // Either exception may be null; string concatenation then prints "null" for it.
        AppLogger.logError(AppLogger.location3, "oss delete failed: " + clientException + ", " + serviceException);
        latch.countDown();
    }
}
