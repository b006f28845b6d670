// Stand-in for the WeChat SDK's BaseResp: WeChat's answer to a request, with its error codes.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    /** The transaction of the request this answers. */
    public String transaction;
}
