/*
 * Reads the linkInfo array of a response and turns each element into an ItemMemberCardMenu holding
 * a menu entry's name, image URL, link and type. All four are kept as strings, in array order.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMemberCardMenu extends JsonParserBase {

    public String recordName;
    public String recordImageUrl;
    public String recordLink;
    public String recordType;

    /**
     * An empty linkInfo array yields an empty list. An element that is not a JSON object makes
     * getJSONObject throw JSONException.
     */
    public static List<ItemMemberCardMenu> parseList(JSONObject jsonObject) throws JSONException {
        JSONArray menuArray = getJSONArray(jsonObject, "linkInfo");
        List<ItemMemberCardMenu> menus = new ArrayList<>();
        for (int i=0; i<menuArray.length(); i++) {
            JSONObject menuJson = menuArray.getJSONObject(i);
            ItemMemberCardMenu item = new ItemMemberCardMenu();
            item.recordName = getString(menuJson, "name");
            item.recordImageUrl = getString(menuJson, "img");
            item.recordLink = getString(menuJson, "linkModel");
            item.recordType = getString(menuJson, "type");
            menus.add(item);
        }
        return menus;
    }
}
