// Stand-in for ShareSDK's ShareSDK entry point (cn.sharesdk.framework), written from this project's
// callers: hands out one Platform object per platform name for the life of the process.
package cn.sharesdk.framework;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> sPlatforms = new HashMap<>();

    private ShareSDK() {
    }

    /** The platform of that name (Wechat.NAME, WechatMoments.NAME, SinaWeibo.NAME), else null. */
    public static synchronized Platform getPlatform(String name) {
        Platform platform = sPlatforms.get(name);
        if (platform == null) {
            if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (WechatMoments.NAME.equals(name)) {
                platform = new WechatMoments();
            } else if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo();
            } else {
                return null;
            }
            sPlatforms.put(name, platform);
        }
        return platform;
    }
}
