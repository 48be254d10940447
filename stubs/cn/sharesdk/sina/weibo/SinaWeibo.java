// Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo), written from this project's callers: the
// Sina Weibo platform of the stand-in ShareSDK; its behaviour is that of cn.sharesdk.framework.Platform.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
