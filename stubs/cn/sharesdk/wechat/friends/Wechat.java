// Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends), written from this project's callers: the
// WeChat (friends) platform of the stand-in ShareSDK; its behaviour is that of cn.sharesdk.framework.Platform.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat() {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
