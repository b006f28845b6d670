// Stand-in for the WeChat SDK's WXTextObject: text shared to WeChat.
package com.tencent.mm.opensdk.modelmsg;

public final class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
