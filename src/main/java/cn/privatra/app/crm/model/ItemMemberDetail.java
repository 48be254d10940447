/*
 * Builds the member profile for a detail screen from one response. parseItem reads nearly every
 * scalar from the nested "user" object and maps integer codes to booleans and enums. It fills the
 * optional parts (maintenance records, menu entries and the club period) only when their top-level
 * keys are present, and leaves them null or zero otherwise. Records are parsed by ItemMemberTodo
 * with the maintain check on, so each record's editability follows the server.
 */
package cn.privatra.app.crm.model;

import android.content.Context;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMemberDetail extends JsonParserBase {

    public String avatar;

    public String realName;

    /**
     * Holds the JSON int multiplied by 1000, like the other long time fields filled from the user
     * object.
     */
    public long lastSignTime;

    public long lastMaintainTime;

    public long insertTime;

    public String phone;

    public long birthdayDate;

    public String remark;

    public long dueToTime;

    public boolean isTodayBirthday;

    public List<ItemMemberDetailMenu> menus;

    public String onceCardName;

    public int userId;

    public int vipUserId;

    public String userLabel;

    /**
     * Set from personalLabelLevel: 0 gives Low, 1 Normal, 2 High, and any other value Low.
     */
    public ItemMemberListRelatedType.FocusGrade personalFocus;

    /**
     * Set from labelLevel with the same mapping as personalFocus: 0, 1 and 2 give Low, Normal and
     * High, and anything else gives Low.
     */
    public ItemMemberListRelatedType.FocusGrade globalFocus;

    /**
     * 这个接口的返回的是否显示绑定按钮
     */
    public boolean isShowBindBtn;

    /**
     * 这个接口的返回的是否显示解绑按钮
     */
    public boolean isShowUnbindBtn;

    /**
     * 是否是会籍的会员:未绑定私教情况亦是会籍的会员
     */
    public boolean isMyMember;

    /**
     * 是否是私教的会员
     */
    public boolean isCoachMember;

    public String boundCoachName;

    public String boundMembershipName;

    // 私教总教课时数
    public long studentSpendTime;

    public UserGender gender;

    public ItemMemberSource memberSource;

    public List<ItemMemberTodo> records;

    /**
     * 会所时间
     */
    public long clubEndTime;

    /**
     * 会所时间
     */
    public long clubStartTime;

    /**
     * genderValue mirrors the server code, but parseItem picks the constant by explicit
     * comparisons and never reads this field.
     */
    public enum UserGender{
        Male(1),

        Female(2),

        UnKnown(0);

        public int genderValue;

        UserGender(int genderValue) {
            this.genderValue = genderValue;
        }
    }

    public static ItemMemberDetail parseItem(Context context, JSONObject response) throws JSONException{
        JSONObject userJsonObject = JsonParserBase.getJSONObject(response, "user");
        ItemMemberDetail itemMemberDetail = new ItemMemberDetail();
        itemMemberDetail.avatar = JsonParserBase.getString(userJsonObject, "avatar");
        itemMemberDetail.realName = JsonParserBase.getString(userJsonObject, "realname");
        // Multiplying by the long literal 1000l promotes the product to long, so a value of
        // 2,000,000,000 becomes 2,000,000,000,000 instead of overflowing int.
        itemMemberDetail.lastSignTime = JsonParserBase.getInt(userJsonObject, "lastSignTime") * 1000l;
        itemMemberDetail.lastMaintainTime = JsonParserBase.getInt(userJsonObject, "lastMaintainTime") * 1000l;
        itemMemberDetail.insertTime = JsonParserBase.getInt(userJsonObject, "insertTime") * 1000l;
        itemMemberDetail.phone = JsonParserBase.getString(userJsonObject, "phone");
        itemMemberDetail.remark = JsonParserBase.getString(userJsonObject, "remark");
        // Each boolean flag here is true only for the value 1, and 0, 2 or any other number gives
        // false.
        itemMemberDetail.isTodayBirthday = JsonParserBase.getInt(userJsonObject, "isTodayBirthday") == 1;
        itemMemberDetail.birthdayDate = JsonParserBase.getInt(userJsonObject, "birthday") * 1000l;
        itemMemberDetail.dueToTime = JsonParserBase.getInt(userJsonObject, "timeCardTime") * 1000l;
        itemMemberDetail.onceCardName = JsonParserBase.getString(userJsonObject, "onceCardName");
        itemMemberDetail.userId = JsonParserBase.getInt(userJsonObject, "userId");
        itemMemberDetail.vipUserId = JsonParserBase.getInt(userJsonObject, "vipUserId");
        itemMemberDetail.userLabel = JsonParserBase.getString(userJsonObject, "userLabel");
        itemMemberDetail.isShowUnbindBtn = JsonParserBase.getInt(userJsonObject, "unbundlingStatus") == 1;
        itemMemberDetail.isShowBindBtn = JsonParserBase.getInt(userJsonObject, "isBindStatus") == 1;
        itemMemberDetail.isMyMember = JsonParserBase.getInt(userJsonObject, "isMyMember") == 1;
        // A vipType of 1 marks a coach's member, and any other value leaves isCoachMember false.
        itemMemberDetail.isCoachMember = JsonParserBase.getInt(userJsonObject, "vipType") == 1;
        itemMemberDetail.boundCoachName = JsonParserBase.getString(userJsonObject, "coachName");
        itemMemberDetail.boundMembershipName = JsonParserBase.getString(userJsonObject, "membershipName");
        itemMemberDetail.studentSpendTime = JsonParserBase.getInt(userJsonObject, "spendTime") * 1000l;

        // Codes 1 and 2 map to Male and Female, while 0 and any other number, such as 3, fall to
        // UnKnown.
        int genderValue = JsonParserBase.getInt(userJsonObject, "gender");
        if(genderValue == 1){
            itemMemberDetail.gender = UserGender.Male;
        }else if(genderValue == 2){
            itemMemberDetail.gender = UserGender.Female;
        }else{
            itemMemberDetail.gender = UserGender.UnKnown;
        }

        // memberSource is always assigned, built from whatever name and id the helper returns for
        // sourceInfo.
        JSONObject sourceInfoObject = JsonParserBase.getJSONObject(userJsonObject, "sourceInfo");
        itemMemberDetail.memberSource = new ItemMemberSource(
                JsonParserBase.getString(sourceInfoObject, "name"),
                JsonParserBase.getInt(sourceInfoObject, "id")
        );

        // Without a "record" key, records stays null, so callers must null-check it. Passing true
        // makes each record's edit flag follow its own isMaintain value.
        if(response.has("record")){
            itemMemberDetail.records = ItemMemberTodo.parseList(context, response, true);
        }

        // Out-of-range levels such as 3 or -1 fall back to Low, the same as 0.
        int globalLevel = JsonParserBase.getInt(userJsonObject, "labelLevel");
        if(globalLevel == 0){
            itemMemberDetail.globalFocus = ItemMemberListRelatedType.FocusGrade.Low;
        }else if(globalLevel == 1){
            itemMemberDetail.globalFocus = ItemMemberListRelatedType.FocusGrade.Normal;
        }else if(globalLevel == 2){
            itemMemberDetail.globalFocus = ItemMemberListRelatedType.FocusGrade.High;
        }else{
            itemMemberDetail.globalFocus = ItemMemberListRelatedType.FocusGrade.Low;
        }

        int personalLevel = JsonParserBase.getInt(userJsonObject, "personalLabelLevel");
        if(personalLevel == 0){
            itemMemberDetail.personalFocus = ItemMemberListRelatedType.FocusGrade.Low;
        }else if(personalLevel == 1){
            itemMemberDetail.personalFocus = ItemMemberListRelatedType.FocusGrade.Normal;
        }else if(personalLevel == 2){
            itemMemberDetail.personalFocus = ItemMemberListRelatedType.FocusGrade.High;
        }else{
            itemMemberDetail.personalFocus = ItemMemberListRelatedType.FocusGrade.Low;
        }

        // Menus keep the server order. The link is read from "linkModel" and the icon from "img".
        if(response.has("userInfo")){
            List<ItemMemberDetailMenu> menus = new ArrayList<>();
            JSONArray menuArray = response.getJSONArray("userInfo");
            for(int i = 0; i < menuArray.length(); i ++){
                JSONObject subMenuObject = menuArray.getJSONObject(i);
                ItemMemberDetailMenu subDetailMenu = new ItemMemberDetailMenu();
                subDetailMenu.name = JsonParserBase.getString(subMenuObject, "name");
                subDetailMenu.url = JsonParserBase.getString(subMenuObject, "linkModel");
                subDetailMenu.icon = JsonParserBase.getString(subMenuObject, "img");
                subDetailMenu.type = JsonParserBase.getString(subMenuObject, "type");
                menus.add(subDetailMenu);
            }
            itemMemberDetail.menus = menus;
        }

        // from and to are stored as the raw ints read, without the ×1000 scaling applied to the
        // user times. Both stay 0 when "periods" is absent.
        if(response.has("periods")){
            JSONObject periodsObject = JsonParserBase.getJSONObject(response, "periods");
            itemMemberDetail.clubStartTime = JsonParserBase.getInt(periodsObject, "from");
            itemMemberDetail.clubEndTime = JsonParserBase.getInt(periodsObject, "to");
        }
        return itemMemberDetail;
    }
}
