// Stand-in for ShareSDK's WechatMoments platform (cn.sharesdk.wechat.moments), written from this project's callers: the
// WeChat Moments platform of the stand-in ShareSDK; its behaviour is that of cn.sharesdk.framework.Platform.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    public WechatMoments() {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
