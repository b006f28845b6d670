// Stand-in for xUtils 2's HttpException (xUtils 2 is not served by any registry): why a download failed, with
// the HTTP status when the server answered one (0 otherwise).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        exceptionCode = 0;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
