/*
 * Builds ItemCoach objects in three ways: from a raw response string whose data object holds one
 * coach, from an already parsed ItemCoachDetail, or from the coachesData array of a list response.
 * Each path fills a different subset of fields, and anything a path skips keeps its Java default
 * of 0, null or false.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCoach extends JsonParserBase {
    public int id;
    public int userId;
    public String nickname;
    public int role;
    public String avatar;
    public int gender;
    public String goodAt;
    public int order;
    public long insertTime;
    public String phone;
    public String desc;
    public String url;
    public int clubId;
    public boolean isUserOrderedCoach;

    /**
     * Parses the whole response string itself, and org.json throws JSONException if the text is
     * not valid JSON or has no data object. The url field comes from the webUrl argument, not from
     * the JSON, and order, insertTime and clubId are not read.
     */
    public static ItemCoach parseWebAlertItem(String json, String webUrl) throws JSONException {
        ItemCoach item = new ItemCoach();

        JSONObject jsonObject = new JSONObject(json);
        JSONObject jsonData = jsonObject.getJSONObject("data");
        item.id = getInt(jsonData, "id");
        item.userId = getInt(jsonData, "userId");
        item.nickname = getString(jsonData, "nickname");
        item.role = getInt(jsonData, "role");
        item.avatar = getString(jsonData, "avatar");
        item.gender = getInt(jsonData, "gender");
        item.goodAt = getString(jsonData, "goodAt");
        item.phone = getString(jsonData, "phone");
        item.desc = getString(jsonData, "desc");
        item.url = webUrl;

        return item;
    }

    /**
     * Copies only the fields both classes share, mapping name to nickname and des to desc. Role,
     * order, insertTime, url and clubId stay at their defaults.
     */
    public static ItemCoach parseItem(ItemCoachDetail item) {
        ItemCoach coach = new ItemCoach();
        coach.id = item.coachId;
        coach.userId = item.userId;
        coach.nickname = item.name;
        coach.avatar = item.avatar;
        coach.gender = item.gender;
        coach.goodAt = item.goodAt;
        coach.phone = item.phone;
        coach.desc = item.des;

        return coach;
    }

    public static List<ItemCoach> parseList(JSONObject jsonObject) throws JSONException {
        List<ItemCoach> coaches = new ArrayList<>();

        JSONArray jsonArray = getJSONArray(jsonObject, "coachesData");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonData = jsonArray.getJSONObject(i);
            ItemCoach coach = new ItemCoach();
            coach.id = getInt(jsonData, "id");
            coach.userId = getInt(jsonData, "userId");
            coach.nickname = getString(jsonData, "nickname");
            coach.role = getInt(jsonData, "role");
            coach.avatar = getString(jsonData, "avatar");
            coach.gender = getInt(jsonData, "gender");
            coach.goodAt = getString(jsonData, "goodAt");
            coach.order = getInt(jsonData, "order");
            // The value is stored as received, without the multiplication by 1000 that other
            // parsers in this package apply to insertTime.
            coach.insertTime = getLong(jsonData, "insertTime");
            coach.phone = getString(jsonData, "phone");
            coach.desc = getString(jsonData, "desc");
            coach.url = getString(jsonData, "url");
            coaches.add(coach);
        }

        return coaches;
    }
}
