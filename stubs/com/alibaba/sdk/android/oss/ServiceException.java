// Stand-in for the Aliyun OSS SDK's ServiceException: the storage server answered an OSS call with an error.
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
    private final int statusCode;

    /**
     * Lacks the SDK's error code and request id.
     */
    public ServiceException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /** The HTTP status the server answered with. */
    public int getStatusCode() {
        return statusCode;
    }
}
