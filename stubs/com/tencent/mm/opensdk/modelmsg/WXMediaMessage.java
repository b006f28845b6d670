// Stand-in for the WeChat SDK's WXMediaMessage: a message shared to WeChat.
package com.tencent.mm.opensdk.modelmsg;

public final class WXMediaMessage {
    /** The content of a message: text, a web page, ... */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public String mediaTagName;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
