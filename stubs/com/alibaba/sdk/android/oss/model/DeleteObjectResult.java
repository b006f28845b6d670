// Stand-in for the Aliyun OSS SDK's DeleteObjectResult: the server's answer to a delete.
package com.alibaba.sdk.android.oss.model;

public class DeleteObjectResult {
    private final int statusCode;

    public DeleteObjectResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
