// Stand-in for the Aliyun OSS SDK's ClientException: an OSS call failed on the client side (no connection,
// I/O error).
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
