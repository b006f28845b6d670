// Stand-in for the WeChat SDK's BaseReq: a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    /** Identifies the request in WeChat's answer. */
    public String transaction;
}
