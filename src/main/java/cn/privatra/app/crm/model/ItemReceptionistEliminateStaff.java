/*
 * Represents a staff member for a consumption entry. parseList turns the "list" array into entries
 * that all carry the StaffType passed in, reading "nickname" as the name. There is no no-argument
 * constructor, so every instance gets its type when it is created.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemReceptionistEliminateStaff extends JsonParserBase {

    public String avatar;
    public String name;
    /**
     * id and userId are read from two separate keys, "id" and "userId".
     */
    public int id;
    public int userId;
    public StaffType type;

    public ItemReceptionistEliminateStaff(StaffType type) {
        this.type = type;
    }

    public static List<ItemReceptionistEliminateStaff> parseList(JSONObject json, StaffType type) throws JSONException {
        List<ItemReceptionistEliminateStaff> items = new ArrayList<>();
        JSONArray array = getJSONArray(json, "list");
        for (int i = 0; i < array.length(); i++) {
            ItemReceptionistEliminateStaff item = new ItemReceptionistEliminateStaff(type);
            JSONObject object = array.getJSONObject(i);
            item.id = getInt(object, "id");
            item.userId = getInt(object, "userId");
            item.name = getString(object, "nickname");
            item.avatar = getString(object, "avatar");
            items.add(item);
        }

        return items;
    }

    /**
     * The type numbers are Membership 0, Receptionist 1 and Coach 2; declaration order matches
     * them, so ordinal() gives the same numbers.
     */
    public enum StaffType {
        Membership(0), Receptionist(1), Coach(2);

        StaffType(int type) {
            this.type = type;
        }

        public int type;
    }
}
