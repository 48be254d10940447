/*
 * Holds one user record read from a single JSON object; parseItem builds a new instance and fills
 * each public field through the inherited getInt and getString helpers.
 */
package cn.privatra.app.moments.model;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemMomentsUser extends JsonParserBase {
    public int id;
    public String name;
    public int role;
    public String avatar;
    public String phone;
    public String desc;
    public String goodAt;
    public int coachId;

    public static ItemMomentsUser parseItem(JSONObject jsonObj) throws JSONException {
        ItemMomentsUser item = new ItemMomentsUser();

        item.id = getInt(jsonObj, "id");
        // The JSON key here is nickname, but it is stored in the field called name, so the key and
        // the field name do not match.
        item.name = getString(jsonObj, "nickname");
        item.role = getInt(jsonObj, "role");
        item.avatar = getString(jsonObj, "avatar");
        item.phone = getString(jsonObj, "phone");
        item.desc = getString(jsonObj, "desc");
        item.goodAt = getString(jsonObj, "goodAt");
        item.coachId = getInt(jsonObj, "coachId");

        return item;
    }
}
