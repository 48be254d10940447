/*
 * Holds one customer-source option as a name and a numeric id. parseList turns each element of the
 * response's "list" array into one instance, in order. ItemMemberDetail calls the constructor
 * directly for a member's single sourceInfo.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMemberSource extends JsonParserBase{

    public String name;

    public int id;

    public ItemMemberSource(String name, int id){
        this.id = id;
        this.name = name;
    }

    /**
     * When the "list" array has no elements, the result is an empty list.
     */
    public static List<ItemMemberSource> parseList(JSONObject response) throws JSONException{
        List<ItemMemberSource> memberSources = new ArrayList<>();
        JSONArray itemArray = JsonParserBase.getJSONArray(response, "list");
        for(int i = 0; i < itemArray.length(); i ++){
            JSONObject subObject = itemArray.getJSONObject(i);
            ItemMemberSource itemMemberSource = new ItemMemberSource(
                    JsonParserBase.getString(subObject, "name"),
                            JsonParserBase.getInt(subObject, "id")
                    );
            memberSources.add(itemMemberSource);
        }
        return memberSources;
    }
}
