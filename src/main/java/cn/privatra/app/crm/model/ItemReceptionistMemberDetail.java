/*
 * Parses a member's detail reply into one object, in a fixed order. "vipUserInfo" becomes an
 * ItemMemberUser, and each "otherInfo" element becomes a menu entry. "vipUserCards" goes through
 * ItemMemberCard.parseList, "ringList" fills the band fields, and two top-level flags come last.
 * Integer flags become booleans by comparing with 0 or with 1.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemReceptionistMemberDetail extends JsonParserBase {
    public boolean canCheckIn;
    public boolean canEliminate;
    public ItemMemberUser userInfo;
    public List<ItemMemberDetailMenu> menuItems;
    public List<ItemMemberCard> memberCardsList;
    public boolean hasCheckIn;
    public int unReturnBandCount;
    public String lastBandName;

    public static ItemReceptionistMemberDetail parseItem(JSONObject json) throws JSONException {
        ItemReceptionistMemberDetail detail = new ItemReceptionistMemberDetail();

        // 用户信息
        JSONObject jsonUser = getJSONObject(json, "vipUserInfo");
        ItemMemberUser user = new ItemMemberUser();
        user.userId = getInt(jsonUser, "userId");
        user.avatar = getString(jsonUser, "avatar");
        user.name = getString(jsonUser, "realname");
        user.phone = getString(jsonUser, "phone");
        user.cardNumber = getString(jsonUser, "cardNumber");
        user.vipUserId = getInt(jsonUser, "id");
        // Any nonzero "isSign" here counts as signed in, while hasCheckIn below needs exactly 1; a
        // value of 2 gives isSignIn true but hasCheckIn false.
        user.isSignIn = getInt(jsonUser, "isSign") != 0;
        user.coachId = getInt(jsonUser, "coachId");
        user.coachName = getString(jsonUser, "coachName");
        detail.userInfo = user;

        // 菜单列表（跳转链接）
        JSONArray array = getJSONArray(json, "otherInfo");
        List<ItemMemberDetailMenu> menuItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemMemberDetailMenu menu = new ItemMemberDetailMenu();
            menu.name = getString(object, "name");
            // The link comes from "linkModel" and the icon from "img".
            menu.url = getString(object, "linkModel");
            menu.icon = getString(object, "img");
            menuItems.add(menu);
        }
        detail.menuItems = menuItems;

        // 会员卡
        detail.memberCardsList = ItemMemberCard.parseList(json, "vipUserCards");

        // 手环
        JSONObject jsonRingList = getJSONObject(json, "ringList");
        detail.hasCheckIn = getInt(jsonRingList, "isSign") == 1;
        // The band count comes from "notExpiredCount" and the band name from "ringNum".
        detail.unReturnBandCount = getInt(jsonRingList, "notExpiredCount");
        detail.lastBandName = getString(jsonRingList, "ringNum");

        // 是否可以签到
        detail.canCheckIn = getInt(json, "sign") == 1;

        // 是否可以消课
        detail.canEliminate = getInt(json, "agentConsume") == 1;
        return detail;
    }
}
