// Stand-in for xUtils 2's ResponseInfo (xUtils 2 is not served by any registry): the result of a finished
// request.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
    public final T result;
    public final int statusCode;
    /** The length of the response body, -1 when the server did not say. */
    public final long contentLength;

    public ResponseInfo(T result, int statusCode, long contentLength) {
        this.result = result;
        this.statusCode = statusCode;
        this.contentLength = contentLength;
    }
}
