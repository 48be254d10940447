/*
 * Turns gym list and gym detail JSON into ItemGym records. parseList fills the full card used in
 * lists, while parseItem reads only the few fields found in a club-detail object; ItemGymDetail
 * then sets isMember on the result.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGym extends JsonParserBase{
    public int id;
    public String logo;
    public String img; //Theme图
    public String name;
    public double price;
    public String address;
    public String distance;

    public boolean canBook;
    public boolean isMember;

    /**
     * Reads the "list" array in server order and builds one item per element. The theme image
     * comes from "clubTheme", not "img", and price is read as a double while distance stays a
     * string.
     */
    public static List<ItemGym> parseList(JSONObject jo) throws JSONException{
        List<ItemGym> list = new ArrayList<ItemGym>();
        JSONArray ary = getJSONArray(jo, "list");
        for(int i = 0; i < ary.length(); i++){
            ItemGym item = new ItemGym();
            JSONObject j = ary.getJSONObject(i);
            item.id = getInt(j, "id");
            item.name = getString(j, "name");
            item.logo = getString(j, "logo");
            item.img = getString(j, "clubTheme");
            item.price = getDouble(j, "price");
            item.address = getString(j, "address");
            item.distance = getString(j, "distance");
            // Only a status of exactly 1 makes the gym bookable; any other value, such as 0 or 2,
            // leaves canBook false.
            item.canBook = getInt(j, "status")==1;
            list.add(item);
        }
        return list;
    }

    /**
     * Fills only id, name, logo and address, with address read from "clubAddress"; every other
     * field keeps its Java default.
     */
    public static ItemGym parseItem(JSONObject j) throws JSONException{
        ItemGym item = new ItemGym();
        item.id = getInt(j, "id");
        item.name = getString(j, "name");
        item.logo = getString(j, "logo");
        item.address = getString(j, "clubAddress");
        return item;
    }

}
