// Stand-in for the XG (Tencent) push SDK's XGPushTextMessage (com.tencent.android.tpush), written
// from this project's caller ReceiverXGPush.onTextMessage: a pass-through (text) push message.
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String mContent;

    XGPushTextMessage(String content) {
        mContent = content;
    }

    /**
     * Only the content is kept here, while the SDK's message also gives a title and custom
     * content.
     */
    public String getContent() {
        return mContent;
    }
}
