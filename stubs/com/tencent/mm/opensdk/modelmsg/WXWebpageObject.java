// Stand-in for the WeChat SDK's WXWebpageObject: a web page shared to WeChat.
package com.tencent.mm.opensdk.modelmsg;

public final class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
