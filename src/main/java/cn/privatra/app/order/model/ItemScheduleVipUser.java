/*
 * Builds member records from server JSON. parseList maps each element of "list" through parseItem,
 * which reads the identity, contact, profile and club fields, turns the last lesson time from
 * seconds into milliseconds, and copies the tags array into a new list.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemScheduleVipUser extends JsonParserBase {

    public int id;
    public int role;
    public String nickname;
    public String phone;
    public String realName;
    public String avatar;
    public int gender;
    public int vipUserId;  //会员
    public int clubId;
    public long recentlyCourseTime;  //最近一次上课时间
    public ArrayList<String> tags;  //标签

    /**
     * The isVipUser flag applies alike to every element of "list"; parseRow always passes false
     * when it reads a booking's student.
     */
    public static List<ItemScheduleVipUser> parseList(JSONObject jsonData, boolean isVipUser) throws JSONException {
        List<ItemScheduleVipUser> list = new ArrayList<>();

        JSONArray jsonArray = getJSONArray(jsonData, "list");
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(parseItem(jsonArray.getJSONObject(i), isVipUser));
        }

        return list;
    }

    public static ItemScheduleVipUser parseItem(JSONObject jsonData, boolean isVipUser) throws JSONException {
        //isVipUser为true时，id与vipUserId对调读取
        ItemScheduleVipUser item = new ItemScheduleVipUser();
        if (isVipUser) {
            item.id = getInt(jsonData, "vipUserId");
            item.vipUserId = getInt(jsonData, "id");
        } else {
            item.id = getInt(jsonData, "id");
            item.vipUserId = getInt(jsonData, "vipUserId");
        }
        item.role = getInt(jsonData, "role");
        item.avatar = getString(jsonData, "avatar");
        item.phone = getString(jsonData, "phone");
        item.realName = getString(jsonData, "realname");
        item.nickname = getString(jsonData, "nickname");
        item.role = getInt(jsonData, "role");
        item.gender = getInt(jsonData, "gender");
        item.clubId = getInt(jsonData, "clubId");
        //服务器传过来的是秒，这里需要转换成毫秒
        item.recentlyCourseTime = getLong(jsonData, "spendTime") * 1000L;

        //标签
        item.tags = new ArrayList<>();
        // Each record gets its own new tag list in the array's order, and an empty array leaves
        // that list empty.
        JSONArray jsonArray = getJSONArray(jsonData, "tags");
        for (int i = 0; i < jsonArray.length(); i++) {
            String tag = jsonArray.getString(i);
            item.tags.add(tag);
        }

        return item;
    }
}
