/*
 * Parses a member list reply into ItemManageMember objects for management screens. Each "list"
 * entry supplies profile, contact, label and timing fields. Integer codes for label level,
 * personal label level and gender are mapped to enums, and times sent in seconds become
 * milliseconds. The reply-level "chargeId" is copied into every item, and selection state starts
 * cleared.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemManageMember extends JsonParserBase {

    /**
     * Server code 1 maps to Male, 2 to Female, and any other value to UnKnown.
     */
    public enum UserGender {

        Male,
        Female,
        UnKnown,
    }


    public int vipUserId;
    public int potentialUserId;
    public int coachMembershipId;
    /**
     * Set to false for each parsed item.
     */
    public boolean isSelected;
    /**
     * True only when "isBindStatus" is exactly 1.
     */
    public boolean isCanAdd;
    public UserGender gender;
    public long birthdayDate;
    public String avatar;
    /**
     * 是否是今日生日
     */
    public boolean isTodayBirthday;
    /**
     * 到期状态
     */
    public int isDue;
    /**
     * These four times are milliseconds, each from a seconds value multiplied by 1000l.
     */
    public long lastMaintainTime;
    public long lastSignTime;
    public long allotTime;
    public long addTime;
    /**
     * 是否是APP用户
     */
    public boolean isAppUser;
    /**
     * 用户真名
     */
    public String realName;
    /**
     * 备注
     */
    public String remark;
    /**
     * 用户手机号
     */
    public String userPhone;
    /**
     * 用户标签
     */
    public String userLabel;
    /**
     * 用户会员卡号
     */
    public String userMemberCardNumber;
    /**
     * 标签等级
     */
    public ItemMemberListRelatedType.FocusGrade focusGrade;
    /**
     * 个人标签等级
     */
    public ItemMemberListRelatedType.FocusGrade personalFocusGrade;
    /**
     * 专员的id
     */
    public int chargeId;

    public static List<ItemManageMember> parseList(JSONObject object) throws JSONException {
        JSONArray array = getJSONArray(object, "list");
        List<ItemManageMember> itemManageMemberList = new ArrayList<>();
        // Read once from the reply itself, not from each entry, and shared by every parsed item.
        int chargeId = getInt(object, "chargeId");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object1 = array.getJSONObject(i);
            ItemManageMember item = new ItemManageMember();
            item.chargeId = chargeId;
            item.avatar = getString(object1, "avatar");
            item.isTodayBirthday = getInt(object1, "isTodayBirthday") != 0;
            // Birthday comes through getInt, unlike the other times read with getLong; the 1000l
            // factor still yields a long.
            item.birthdayDate = getInt(object1, "birthday") * 1000l;
            item.isAppUser = getInt(object1, "isAppUser") != 0;
            item.isDue = getInt(object1, "isSoonDue");
            item.lastMaintainTime = getLong(object1, "lastMaintainTime") * 1000l;
            item.lastSignTime = getLong(object1, "lastSignTime") * 1000l;
            item.addTime = getLong(object1, "insertTime") * 1000l;
            item.allotTime = getLong(object1, "allotTime") * 1000l;
            item.realName = getString(object1, "realname");
            item.vipUserId = getInt(object1, "vipUserId");
            item.potentialUserId = getInt(object1, "potentialUserId");
            // The key is spelled "coacheMembershipId" here and must match the server exactly.
            item.coachMembershipId = getInt(object1, "coacheMembershipId");
            item.remark = getString(object1, "remark");
            item.userPhone = getString(object1, "phone");
            item.userLabel = getString(object1, "userLabel");
            item.userMemberCardNumber = getString(object1, "cardNumber");
            // 0 maps to Low, 1 to Normal and 2 to High; any other value, such as 5 or -1, falls
            // back to Low.
            int focusGradeType = getInt(object1, "labelLevel");
            if (focusGradeType == 0) {
                item.focusGrade = ItemMemberListRelatedType.FocusGrade.Low;
            } else if (focusGradeType == 1) {
                item.focusGrade = ItemMemberListRelatedType.FocusGrade.Normal;
            } else if (focusGradeType == 2) {
                item.focusGrade = ItemMemberListRelatedType.FocusGrade.High;
            } else {
                item.focusGrade = ItemMemberListRelatedType.FocusGrade.Low;
            }

            // Same mapping as labelLevel, applied to "personalLabelLevel".
            int personalFocusGradeType = getInt(object1, "personalLabelLevel");
            if (personalFocusGradeType == 0) {
                item.personalFocusGrade = ItemMemberListRelatedType.FocusGrade.Low;
            } else if (personalFocusGradeType == 1) {
                item.personalFocusGrade = ItemMemberListRelatedType.FocusGrade.Normal;
            } else if (personalFocusGradeType == 2) {
                item.personalFocusGrade = ItemMemberListRelatedType.FocusGrade.High;
            } else {
                item.personalFocusGrade = ItemMemberListRelatedType.FocusGrade.Low;
            }


            int genderType = getInt(object1, "gender");
            if (genderType == 1) {
                item.gender = UserGender.Male;
            } else if (genderType == 2) {
                item.gender = UserGender.Female;
            } else {
                // 未填写 性别
                item.gender = UserGender.UnKnown;
            }
            item.isCanAdd = getInt(object1, "isBindStatus") == 1;
            item.isSelected = false;
            itemManageMemberList.add(item);
        }
        return itemManageMemberList;
    }

}
