/*
 * Holds one club found near the user's position, filled from a JSON object by parseItem.
 */
package cn.privatra.app.common.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据定位搜索到的最近的俱乐部（DialogJoinNearestClub 展示，凭 authCode 加入）
 */
public class ItemLocationSearchClub extends JsonParserBase {
    public int id;
    public String name;
    public String logo;
    public String desc;
    /** 俱乐部授权码，加入俱乐部时提交 */
    public String authCode;

    /**
     * Each field is read by the key of the same name, so the JSON keys must match exactly;
     * authCode is kept as given for the later join request.
     */
    public static ItemLocationSearchClub parseItem(JSONObject jsonObj) throws JSONException {
        ItemLocationSearchClub item = new ItemLocationSearchClub();
        item.id = getInt(jsonObj, "id");
        item.name = getString(jsonObj, "name");
        item.logo = getString(jsonObj, "logo");
        item.desc = getString(jsonObj, "desc");
        item.authCode = getString(jsonObj, "authCode");
        return item;
    }
}
