/*
 * Holds a user profile parsed from the server and converts club roles to and from a comma-joined
 * string for local storage. parseItem maps JSON keys to fields, several under other names, and
 * turns 0/1 flags into booleans. getRoleTypeString writes each role's mValue joined by commas, and
 * getRoleTypesByString splits that string and maps each value back through RoleType.findByValue
 * and ItemClubRole.getItemByRole.
 */
package cn.privatra.app.common.model;

import android.text.TextUtils;

import cn.privatra.app.club.model.ItemClubRole;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息（当前登录用户由 SPUtils.saveCurrentUser / getCurrentUser 存取）
 */
public class ItemUser extends JsonParserBase {

    /**
     * 用户在俱乐部中的角色，mValue 为服务端角色 "type" 的值，也是本地保存的值
     */
    public enum RoleType {
        User("user"),
        Coach("coach"),
        Membership("membership"),
        Receptionist("receptionist"),
        Director("director");

        /**
         * Must match the server's role type strings, because parsing and local storage both
         * compare against it.
         */
        public final String mValue;

        RoleType(String value) {
            mValue = value;
        }

        /**
         * Returns null for a value that matches no role (null included); ItemClubRole.getItemByRole
         * then falls back to User.
         */
        public static RoleType findByValue(String value) {
            // Compares with equals, so matching is case-sensitive; for example "coach" gives Coach
            // while "Coach" finds nothing.
            for (RoleType type : values()) {
                if (type.mValue.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 角色在本地保存时的分隔符
     */
    private static final String ROLE_SEPARATOR = ",";

    public int id;
    public String name;
    public String avatar;
    /**
     * 0 未设置，1 男，2 女
     */
    public int gender;
    public String realName;
    public String phone;
    public String weight;
    public String height;
    public String age;
    /**
     * Starts as an empty list, so a user built without parseItem still has a non-null role list.
     */
    public List<ItemClubRole> roles = new ArrayList<>();
    public int clubId;
    public String clubName;
    public String clubLogo;
    /**
     * 是否能加入其它角色群组
     */
    public boolean canChat;
    /**
     * 手机号是否注册在俱乐部会员中
     */
    public boolean phoneInClubs;
    public boolean hasBindWechat;
    /**
     * 首页默认展示界面
     */
    public int homePageIndex;
    public String sess;
    public String imToken;
    public String imHost;
    public int imPort;

    public static ItemUser parseItem(JSONObject jsonObj) throws JSONException {
        ItemUser item = new ItemUser();

        item.id = getInt(jsonObj, "id");
        // Several JSON keys differ from the field names: nickname fills name, realname fills
        // realName and homePage fills homePageIndex.
        item.name = getString(jsonObj, "nickname");
        item.avatar = getString(jsonObj, "avatar");
        item.gender = getInt(jsonObj, "gender");
        item.realName = getString(jsonObj, "realname");
        item.phone = getString(jsonObj, "phone");
        item.weight = getString(jsonObj, "weight");
        item.height = getString(jsonObj, "height");
        item.age = getString(jsonObj, "age");
        item.roles = ItemClubRole.parseList(getJSONArray(jsonObj, "roles"));
        item.clubId = getInt(jsonObj, "clubId");
        item.clubName = getString(jsonObj, "clubName");
        item.clubLogo = getString(jsonObj, "clubLogo");
        // A missing flag keeps chatting allowed, as SPUtils.getCurrentUser does.
        item.canChat = !jsonObj.has("canChat") || getInt(jsonObj, "canChat") == 1;
        // These flags are true only for exactly 1; 0 or any other value gives false.
        item.phoneInClubs = getInt(jsonObj, "phoneInClubs") == 1;
        item.hasBindWechat = getInt(jsonObj, "hasBindWechat") == 1;
        item.homePageIndex = getInt(jsonObj, "homePage");
        item.sess = getString(jsonObj, "sess");
        item.imToken = getString(jsonObj, "imToken");
        item.imHost = getString(jsonObj, "imHost");
        item.imPort = getInt(jsonObj, "imPort");

        return item;
    }

    /**
     * 将角色列表转为本地保存的字符串，如 "user,coach"，与 getRoleTypesByString 互逆。
     * 未读数不保存。
     */
    public static String getRoleTypeString(List<ItemClubRole> roles) {
        StringBuilder sb = new StringBuilder();
        if (roles == null) {
            return "";
        }
        // Example: roles coach and user, in that order, give "coach,user"; null entries and roles
        // with no type are skipped.
        for (ItemClubRole role : roles) {
            if (role == null || role.role == null) {
                continue;
            }
            // The separator goes only between values, so a skipped entry never leaves a leading,
            // trailing or doubled comma.
            if (sb.length() > 0) {
                sb.append(ROLE_SEPARATOR);
            }
            sb.append(role.role.mValue);
        }
        return sb.toString();
    }

    /**
     * 由本地保存的字符串还原角色列表；空字符串得到空列表
     */
    public static List<ItemClubRole> getRoleTypesByString(String roleString) {
        List<ItemClubRole> roles = new ArrayList<>();
        if (TextUtils.isEmpty(roleString)) {
            return roles;
        }
        // Empty pieces are skipped, so "user,,coach" gives two roles, not three.
        for (String value : roleString.split(ROLE_SEPARATOR)) {
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // An unknown value is not skipped: findByValue gives null and that null is passed on,
            // so each non-empty piece adds exactly one element.
            roles.add(ItemClubRole.getItemByRole(RoleType.findByValue(value)));
        }
        return roles;
    }
}
