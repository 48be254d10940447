/*
 * Holds app-wide constants: server and cookie hosts, image storage URLs, the chat ID prefix, the
 * base color, home page indices, web page links, and mini program and push identifiers. ROOT_URL
 * is filled by calling getRootUrl while the class initializes, and that method reads SPUtils, so
 * SPUtils must already be initialized before Constant is first touched (App.attachBaseContext does
 * this).
 */
package cn.privatra.app;

import android.graphics.Color;

import cn.privatra.app.common.util.SPUtils;

/**
 * 常量
 */
public class Constant {
    /**
     * Mutable flags; DEV_MODE is combined with the stored dev-server setting in getRootUrl.
     */
    public static boolean DEV_MODE = true;
    public static boolean TEST_IN_MODE = false;
    /**
     * 服务器地址
     */
    private static final String ROOT_URL_DEV = "https://app.sample-fitness.example/";
    private static final String ROOT_URL_OFFICIAL = "https://app.sample-fitness.example/";
    /**
     * Evaluated once at class load, so a later change to the dev-server setting needs another
     * getRootUrl call to take effect.
     */
    public static String ROOT_URL = getRootUrl();

    /**
     * Cookie URL
     */
    public static final String COOKIE_URL_DEV = "app.sample-fitness.example";
    public static final String COOKIE_URL = "app.sample-fitness.example";

    /**
     * 又拍云地址
     */
    public static final String UPYUN_UPLOAD_URL = "http://v0.api.upyun.com/privatra-image";
    public static final String UPYUN_URL = "http://upyun.sample-fitness.example/";
    /**
     * Built from UPYUN_URL, so it ends up as the upyun host followed by download/newlogohd.png.
     */
    public static final String URL_SHARE_DEFAULT_IMG = UPYUN_URL + "download/newlogohd.png";

    /**
     * 聊天ID前缀
     */
    public static final int ID = 0;
    public static final String UNIQUE_NAME = "privatra";
    private static final String CHAT_PREFIX_DEV = "fitdev_";
    private static final String CHAT_PREFIX_OFFICIAL = "fit_";
    public static String CHAT_PREFIX = CHAT_PREFIX_OFFICIAL;

    /**
     * APP默认颜色
     */
    public static int BASE_COLOR_1 = Color.parseColor("#201F1F");

    /**
     * 首页进入默认页
     */
    public final static int HOME_DEFAULT_PAGE_INDEX = 0;
    public final static int[] HOME_STATUS_BAR_DARK_INDEX = new int[]{1, 4, 5};

    /**
     * 加入俱乐部试听链接
     */
    public final static String HOME_JOIN_CLUB_TRIAL_URL = "http://www.sample-fitness.example/?from=androidApp";

    /**
     * 设置-关于页面
     */
    public final static String SETTING_ABOUT_URL = "app.sample-fitness.example/m/about/?from=androidApp";

    /**
     * 微信小程序appId
     */
    public final static String MINI_PROGRAM_ID_DEV = "MINI_PROGRAM_ID_DEV_PLACEHOLDER";
    public final static String MINI_PROGRAM_ID = "MINI_PROGRAM_ID_PLACEHOLDER";

    /**
     * 小米推送
     */
    public final static String MI_PUSH_APP_ID = "MI_PUSH_APP_ID_PLACEHOLDER";

    public final static String MI_PUSH_APP_KEY = "MI_PUSH_APP_KEY_PLACEHOLDER";

    public static String getRootUrl() {
        // The dev prefix is chosen only when both the stored dev-server flag and DEV_MODE are
        // true; otherwise the official prefix is used.
        CHAT_PREFIX = SPUtils.getInstance().getIsDevServer() && DEV_MODE ? CHAT_PREFIX_DEV : CHAT_PREFIX_OFFICIAL;
        // Returns the official root whatever the flags are; only CHAT_PREFIX depends on them.
        return ROOT_URL_OFFICIAL;
    }

}
