/*
 * Stores and reads the app's local state in one private preferences file, reached through a single
 * instance created by init(): the logged-in user, the chosen coach, the last location, the default
 * dialing code and a few flags. Each typed save method puts its fields into one editor and commits
 * with apply(), and each matching get method builds a fresh model object, using fixed defaults for
 * missing keys. saveCurrentUser also copies the session into the cookie stores of both web view
 * engines, and removeCurrentUser clears those stores, so web pages and stored prefs change
 * together. Other classes share this file through the generic put and get methods and the public
 * key constants.
 */
package cn.privatra.app.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.privatra.app.Constant;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.model.ItemLocation;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.entry.model.ItemCountryCode;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

/**
 * Process-wide wrapper around the single preferences file "privatra_sp". init() must run before
 * getInstance(); until then getInstance() returns null and every call on it throws a
 * NullPointerException.
 */
public class SPUtils {

    /**
     * Instance field rather than static, read only by saveIsDevServer and getIsDevServer.
     */
    private final String SP_KEY_USE_DEV_SERVER = "use_dev_service";

    /**
     * Keys for the logged-in user: saveCurrentUser writes them, getCurrentUser reads them back and
     * removeCurrentUser deletes them. Because they are public, other code may also read single
     * values through getString or getInt.
     */
    public static final String USER_ID = "userid";//用户ID
    public static final String USER_NAME = "user_name";//昵称
    public static final String USER_AVATAR = "user_avatar";//头像
    public static final String USER_GENDER = "user_gender";//性别
    public static final String USER_REAL_NAME = "user_real_name";//真实姓名
    public static final String USER_PHONE = "user_phone";//电话
    public static final String USER_CLUB_ID = "user_club_id";//俱乐部ID
    public static final String USER_CLUB_NAME = "user_club_name";//俱乐部名称
    public static final String USER_CLUB_LOGO = "user_club_logo";//俱乐部图标
    public static final String USER_CAN_CHAT_TO_OTHER = "user_can_chat_from_diary";//是否能加入其它角色群组
    public static final String USER_PHONE_IN_CLUBS = "user_phone_in_clubs";//手机号是否注册在俱乐部会员中
    /**
     * Besides being stored in the file, this value is mirrored into web view cookies by
     * saveCurrentUser.
     */
    public static final String USER_SESS = "user_sess";//session信息
    public static final String USER_ROLES = "user_roles";//用户角色
    public static final String USER_CURRENT_ROLE = "user_current_role";//用户当前选择的角色
    public static final String USER_HOME_PAGE = "user_home_page";//首页默认展示界面
    public static final String USER_IM_TOKEN = "user_im_token";//IM登录Token
    public static final String USER_IM_HOST = "user_im_host";//IM服务器地址
    public static final String USER_IM_PORT = "user_im_port";//IM服务器端口号
    public static final String USER_XG_TOKEN = "user_xg_token";//信鸽推送token

    /**
     * Keys for the one coach kept at a time, managed by saveCurrentCoach, getCurrentCoach and
     * removeCurrentCoach.
     */
    public static final String COACH_ID = "coach_id";//健身教练id
    public static final String COACH_AVATAR = "coach_avatar";//健身教练头像
    public static final String COACH_NICKNAME = "coach_nickName";//健身教练昵称
    public static final String COACH_DESC = "coach_desc";//健身教练介绍
    public static final String COACH_GOODAT = "coach_goodAt";//健身教练擅长
    public static final String COACH_PHONE = "coach_phone";//健身教练手机号
    public static final String COACH_GENDER = "coach_gender";//健身教练性别
    public static final String COACH_USER_ID = "coach_user_id";//健身教练用户id
    public static final String COACH_HOME_PAGE = "coach_url";//健身教练主页地址
    public static final String COACH_HAS_ORDERED = "coach_has_ordered";//用户是否有预订此健身教练
    public static final String COACH_CLUB_ID = "coach_club_id";//健身房id

    private static final String HOME_DEFAULT_SHOW_CLUB_PAGE = "home_default_show_club_page";//首页默认展示俱乐部页面

    // 对于LatLng可以通过Double.doubleToLongBits将double值转换为long，然后使用putLong(Key, long), Double.longBitsToDouble(Long):double
    private static final String LOCATION_COUNTRY = "location_country";//定位位置所在的国家
    /**
     * Holds the raw bits of a double as a long, since SharedPreferences has no double type; decode
     * it with Double.longBitsToDouble.
     */
    private static final String LOCATION_LONGITUDE = "location_longitude_v2";//定位位置的经度
    private static final String LOCATION_LATITUDE = "location_latitude_v2";//定位位置的纬度
    private static final String LOCATION_PROVINCE = "location_province";//定位位置所在的省
    private static final String LOCATION_CITY = "location_city";//定位位置所在的市
    private static final String LOCATION_DISTRICT = "location_district";//定位位置所在区
    private static final String LOCATION_STREET = "location_street";//定位位置所在街道

    //默认国家区号
    private static final String COUNTRY_CODE_CODE = "country_code_code";//默认国家区号的区号
    private static final String COUNTRY_CODE_FLAG = "country_code_flag";//默认国家区号的国旗
    private static final String COUNTRY_CODE_COUNTRY = "country_code_country";//默认国家区号的国家

    /**
     * Set by the first init() call and never replaced; later init() calls are ignored even when
     * they pass a different Context.
     */
    private static SPUtils instance;

    /**
     * Kept for the life of the process, so whichever Context reaches init() is held that long;
     * every read and write goes through it.
     */
    private Context mContext;

    public static void init(Context context) {
        if (null == instance) {
            instance = new SPUtils(context);
        }
    }

    /**
     * Returns null until init() has run.
     */
    public static synchronized SPUtils getInstance() {
        return instance;
    }

    private SPUtils(Context context) {
        this.mContext = context;
    }

    /**
     * The platform caches one SharedPreferences object per file name, so calling this on each
     * access returns the same object rather than reloading the file.
     */
    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences("privatra_sp", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Returns null when the key is absent; the two-argument overload lets the caller choose
        // another default.
        return getSharedPreferences().getString(key, null);
    }

    public String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after this sees the new value even before it is on disk.
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public void removeString(String key) {
        // Removes the key whatever type its value has, so it also works for keys written with
        // putInt, putLong or putBoolean.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        // A missing key reads as 0; callers that must tell a stored 0 from an absent key use the
        // overload with a default.
        return getSharedPreferences().getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return getSharedPreferences().getInt(key, defValue);
    }

    public void putLong(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return getSharedPreferences().getLong(key, defValue);
    }

    public void clear() {
        // Wipes every key in the file, not only user data: the coach, location, country code,
        // dev-server flag and the server time offset stored by ServerTimeUtils all go too.
        getSharedPreferences().edit().clear().apply();
    }

    //用开发者选项设置salve服务器，用于测试
    public void saveIsDevServer(boolean isDevServer) {
        // The stored flag only affects getIsDevServer when Constant.DEV_MODE is true and
        // Constant.TEST_IN_MODE is false.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(SP_KEY_USE_DEV_SERVER, isDevServer);
        editor.apply();
    }

    public boolean getIsDevServer() {
        // TEST_IN_MODE forces true whatever is stored; otherwise the stored flag counts only in
        // DEV_MODE, so with both constants false this is always false.
        return Constant.TEST_IN_MODE || (Constant.DEV_MODE && getSharedPreferences().getBoolean(SP_KEY_USE_DEV_SERVER, false));
    }

    public int getCurrentUserId() {
        // 0 stands for no logged-in user; ShortcutUtils tests against this value.
        return getSharedPreferences().getInt(USER_ID, 0);
    }

    public int getCurrentClubId() {
        // 0 stands for no club; ShortcutUtils removes the member card shortcut in that case.
        return getSharedPreferences().getInt(USER_CLUB_ID, 0);
    }

    public String getCurrentClubName() {
        return getSharedPreferences().getString(USER_CLUB_NAME, "");
    }

    public void setCurrentRole(ItemUser.RoleType currentRole) {
        // A null role is stored as User, so the key always holds a RoleType value.
        if (currentRole == null) {
            currentRole = ItemUser.RoleType.User;
        }
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(USER_CURRENT_ROLE, currentRole.mValue);
        editor.apply();
    }

    public ItemUser.RoleType getCurrentRole() {
        // With nothing stored, User's value is passed to findByValue, so a fresh install reads as
        // User.
        return ItemUser.RoleType.findByValue(getSharedPreferences().getString(USER_CURRENT_ROLE, ItemUser.RoleType.User.mValue));
    }

    public void saveCurrentUser(ItemUser itemUser) {
        // All fields go into one editor that is applied at the end, so this method never leaves a
        // half-written user in the file.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(USER_ID, itemUser.id);
        editor.putString(USER_NAME, itemUser.name);
        editor.putString(USER_AVATAR, itemUser.avatar);
        editor.putInt(USER_GENDER, itemUser.gender);
        editor.putString(USER_REAL_NAME, itemUser.realName);
        editor.putString(USER_PHONE, itemUser.phone);
        // Roles are flattened into one string; getCurrentUser turns it back into a list with
        // getRoleTypesByString.
        editor.putString(USER_ROLES, ItemUser.getRoleTypeString(itemUser.roles));
        editor.putInt(USER_CLUB_ID, itemUser.clubId);
        editor.putString(USER_CLUB_NAME, itemUser.clubName);
        editor.putString(USER_CLUB_LOGO, itemUser.clubLogo);
        editor.putBoolean(USER_CAN_CHAT_TO_OTHER, itemUser.canChat);
        editor.putBoolean(USER_PHONE_IN_CLUBS, itemUser.phoneInClubs);
        // When the incoming session is empty, the object passed in is changed: its sess field
        // takes the stored value, so both the caller's object and the cookies below carry the kept
        // session.
        if (!TextUtils.isEmpty(itemUser.sess)) {
            editor.putString(USER_SESS, itemUser.sess);
        } else {
            // 没有新的session时沿用已保存的session
            itemUser.sess = getString(USER_SESS, "");
        }
        editor.putString(USER_IM_TOKEN, itemUser.imToken);
        editor.putString(USER_IM_HOST, itemUser.imHost);
        editor.putInt(USER_IM_PORT, itemUser.imPort);

        // Sets the session cookies for one host in the Tencent X5 web view cookie store, so pages
        // loaded in that engine send the session.
        CookieSyncManager.createInstance(mContext).startSync();
        CookieManager.getInstance().setCookie("www.sample-gym.example", "fitone_sess="+itemUser.sess);
        CookieManager.getInstance().setCookie("www.sample-gym.example", "fitone_sess="+itemUser.sess);
        CookieManager.getInstance().setCookie("www.sample-gym.example", "wefit_sess="+itemUser.sess);
        CookieManager.getInstance().setCookie("www.sample-gym.example", "wefit_sess="+itemUser.sess);

        // Sets the same cookies in the platform android.webkit store, for pages loaded in the
        // system WebView.
        android.webkit.CookieSyncManager.createInstance(mContext).startSync();
        android.webkit.CookieManager.getInstance().setCookie("www.sample-gym.example", "fitone_sess="+itemUser.sess);
        android.webkit.CookieManager.getInstance().setCookie("www.sample-gym.example", "fitone_sess="+itemUser.sess);
        android.webkit.CookieManager.getInstance().setCookie("www.sample-gym.example", "wefit_sess="+itemUser.sess);
        android.webkit.CookieManager.getInstance().setCookie("www.sample-gym.example", "wefit_sess="+itemUser.sess);

        // The preference writes take effect only here, after the cookies have already been set.
        editor.apply();
    }

    public ItemUser getCurrentUser() {
        SharedPreferences sp = getSharedPreferences();

        // Missing keys give 0 or empty strings, except canChat, which defaults to true, and
        // imPort, which defaults to 80.
        ItemUser itemUser = new ItemUser();
        itemUser.id = sp.getInt(USER_ID, 0);
        itemUser.name = sp.getString(USER_NAME, "");
        itemUser.avatar = sp.getString(USER_AVATAR, "");
        itemUser.gender = sp.getInt(USER_GENDER, 0);
        itemUser.realName = sp.getString(USER_REAL_NAME, "");
        itemUser.phone = sp.getString(USER_PHONE, "");
        itemUser.roles = ItemUser.getRoleTypesByString(sp.getString(USER_ROLES, ""));
        itemUser.clubId = sp.getInt(USER_CLUB_ID, 0);
        itemUser.clubName = sp.getString(USER_CLUB_NAME, "");
        itemUser.clubLogo = sp.getString(USER_CLUB_LOGO, "");
        itemUser.canChat = sp.getBoolean(USER_CAN_CHAT_TO_OTHER, true);
        itemUser.homePageIndex = sp.getInt(USER_HOME_PAGE, 0);
        // The fresh getSharedPreferences() call returns the same cached object as sp.
        itemUser.sess = getSharedPreferences().getString(USER_SESS, "");
        itemUser.imToken = getSharedPreferences().getString(USER_IM_TOKEN, "");
        itemUser.imHost = getSharedPreferences().getString(USER_IM_HOST, "");
        itemUser.imPort = getSharedPreferences().getInt(USER_IM_PORT, 80);
        return itemUser;
    }

    public void removeCurrentUser() {
        // Removes user and role keys only; the coach, location, country code and other flags
        // survive logout.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(USER_ID);
        editor.remove(USER_NAME);
        editor.remove(USER_AVATAR);
        editor.remove(USER_GENDER);
        editor.remove(USER_REAL_NAME);
        editor.remove(USER_PHONE);
        editor.remove(USER_CLUB_ID);
        editor.remove(USER_CLUB_NAME);
        editor.remove(USER_CLUB_LOGO);
        editor.remove(USER_CAN_CHAT_TO_OTHER);
        editor.remove(USER_SESS);
        editor.remove(USER_ROLES);
        // With the current role gone, getCurrentRole returns User until setCurrentRole runs again.
        editor.remove(USER_CURRENT_ROLE);
        editor.remove(USER_HOME_PAGE);
        editor.remove(USER_IM_TOKEN);
        editor.remove(USER_IM_HOST);
        editor.remove(USER_IM_PORT);

        // removeAllCookie clears every cookie in each store, not only the session cookies that
        // saveCurrentUser wrote.
        CookieManager.getInstance().removeAllCookie();
        android.webkit.CookieManager.getInstance().removeAllCookie();

        editor.apply();
    }

    public void saveCurrentCoach(ItemCoach coach) {
        // Keeps a single coach; saving overwrites the earlier coach's values key by key.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(COACH_ID, coach.id);
        editor.putString(COACH_AVATAR, coach.avatar);
        editor.putString(COACH_NICKNAME, coach.nickname);
        editor.putString(COACH_DESC, coach.desc);
        editor.putString(COACH_GOODAT, coach.goodAt);
        editor.putString(COACH_PHONE, coach.phone);
        editor.putInt(COACH_GENDER, coach.gender);
        editor.putInt(COACH_USER_ID, coach.userId);
        editor.putString(COACH_HOME_PAGE, coach.url);
        editor.putBoolean(COACH_HAS_ORDERED, coach.isUserOrderedCoach);
        // The club id comes from the user's current club at save time, not from the coach object;
        // with no club saved it is 0.
        editor.putInt(COACH_CLUB_ID, getCurrentClubId());
        editor.apply();
    }

    public ItemCoach getCurrentCoach() {
        // With nothing saved, id and the other ints read 0, strings read "", and
        // isUserOrderedCoach reads false.
        ItemCoach itemCoach = new ItemCoach();
        itemCoach.id = getSharedPreferences().getInt(COACH_ID, 0);
        itemCoach.avatar = getSharedPreferences().getString(COACH_AVATAR, "");
        itemCoach.nickname = getSharedPreferences().getString(COACH_NICKNAME, "");
        itemCoach.desc = getSharedPreferences().getString(COACH_DESC, "");
        itemCoach.goodAt = getSharedPreferences().getString(COACH_GOODAT, "");
        itemCoach.phone = getSharedPreferences().getString(COACH_PHONE, "");
        itemCoach.gender = getSharedPreferences().getInt(COACH_GENDER, 0);
        itemCoach.userId = getSharedPreferences().getInt(COACH_USER_ID, 0);
        itemCoach.url = getSharedPreferences().getString(COACH_HOME_PAGE, "");
        itemCoach.isUserOrderedCoach = getSharedPreferences().getBoolean(COACH_HAS_ORDERED, false);
        itemCoach.clubId = getSharedPreferences().getInt(COACH_CLUB_ID, 0);
        return itemCoach;
    }

    public void removeCurrentCoach() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(COACH_ID);
        editor.remove(COACH_AVATAR);
        editor.remove(COACH_NICKNAME);
        editor.remove(COACH_DESC);
        editor.remove(COACH_GOODAT);
        editor.remove(COACH_PHONE);
        editor.remove(COACH_GENDER);
        editor.remove(COACH_USER_ID);
        editor.remove(COACH_HOME_PAGE);
        editor.remove(COACH_HAS_ORDERED);
        editor.remove(COACH_CLUB_ID);
        editor.apply();
    }

    public void saveLocation(BDLocation location) {
        // Stores a Baidu location fix; getLocation and getLastLocation read it back.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // doubleToLongBits keeps every bit, so the value read back is exactly the one saved. The
        // bits of 0.0 are 0, which is why the getters' default of 0 decodes to 0.0.
        editor.putLong(LOCATION_LONGITUDE, Double.doubleToLongBits(location.getLongitude()));
        editor.putLong(LOCATION_LATITUDE, Double.doubleToLongBits(location.getLatitude()));
        editor.putString(LOCATION_COUNTRY, location.getCountry());
        editor.putString(LOCATION_PROVINCE, location.getProvince());
        // 去掉城市名末尾的【市】
        String city = location.getCity();
        // Trims only a trailing 市: 北京市 becomes 北京, a name without the suffix is kept as is, and a
        // null city stays null.
        if (city != null && city.endsWith("市")) {
            city = city.substring(0, city.length() - 1);
        }
        editor.putString(LOCATION_CITY, city);
        editor.putString(LOCATION_DISTRICT, location.getDistrict());
        editor.putString(LOCATION_STREET, location.getStreet());
        editor.apply();
    }

    public ItemLocation getLocation() {
        // Before any save, both coordinates decode to 0.0 and every text field is "".
        ItemLocation location = new ItemLocation();
        location.country = getSharedPreferences().getString(LOCATION_COUNTRY, "");
        location.longitude = Double.longBitsToDouble(getSharedPreferences().getLong(LOCATION_LONGITUDE, 0));
        location.latitude = Double.longBitsToDouble(getSharedPreferences().getLong(LOCATION_LATITUDE, 0));
        location.administrativeArea = getSharedPreferences().getString(LOCATION_PROVINCE, "");
        location.city = getSharedPreferences().getString(LOCATION_CITY, "");
        location.subLocality = getSharedPreferences().getString(LOCATION_DISTRICT, "");
        location.thoroughfare = getSharedPreferences().getString(LOCATION_STREET, "");
        return location;
    }

    /**
     * 获取上次定位位置
     */
    public LatLng getLastLocation() {
        double latitude = Double.longBitsToDouble(getSharedPreferences().getLong(LOCATION_LATITUDE, 0));
        double longitude = Double.longBitsToDouble(getSharedPreferences().getLong(LOCATION_LONGITUDE, 0));
        // Both parts at 0.0 mean nothing was saved, so null is returned; a real fix at exactly 0,0
        // is reported the same way.
        if (latitude == 0 && longitude == 0) {
            return null;
        } else {
            return new LatLng(latitude, longitude);
        }
    }

    /**
     * 记录默认的国家区号
     */
    public void saveCurrentCountryCode(ItemCountryCode itemCountryCode) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(COUNTRY_CODE_CODE, itemCountryCode.code);
        editor.putString(COUNTRY_CODE_FLAG, itemCountryCode.flagImg);
        editor.putString(COUNTRY_CODE_COUNTRY, itemCountryCode.country);
        editor.apply();
    }

    public ItemCountryCode getCurrentCountryCode() {
        ItemCountryCode itemCountryCode = new ItemCountryCode();
        // Without a saved code, +86 is returned, with an empty flag and country.
        itemCountryCode.code = getSharedPreferences().getString(COUNTRY_CODE_CODE, "+86");
        itemCountryCode.flagImg = getSharedPreferences().getString(COUNTRY_CODE_FLAG, "");
        itemCountryCode.country = getSharedPreferences().getString(COUNTRY_CODE_COUNTRY, "");
        return itemCountryCode;
    }

    public void saveHomeDefaultShowClubPage(boolean showClubPage) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // Read back by getHomeDefaultShowClubPage, which returns false until this has been called.
        editor.putBoolean(HOME_DEFAULT_SHOW_CLUB_PAGE, showClubPage);
        editor.apply();
    }

    public boolean getHomeDefaultShowClubPage() {
        return getSharedPreferences().getBoolean(HOME_DEFAULT_SHOW_CLUB_PAGE, false);
    }

}
