/*
 * Parses the gym home banner ads and checks whether a fresh list matches the one already held.
 * Each ad keeps an id, an image and a link.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymMainAd extends JsonParserBase{
    public int id;
    public String image;
    public String url;

    public static List<ItemGymMainAd> parseList(JSONObject jo) throws JSONException{
        JSONArray ary = getJSONArray(jo, "list");
        List<ItemGymMainAd> list = new ArrayList<ItemGymMainAd>();
        for(int i = 0; i < ary.length(); i++){
            JSONObject j = ary.getJSONObject(i);
            ItemGymMainAd item = new ItemGymMainAd();
            item.id = getInt(j, "id");
            item.image = getStringNoneNull(j, "cover");
            item.url = getStringNoneNull(j, "url");
            list.add(item);
        }
        return list;
    }

    /**
     * Two lists match only if they have the same length and every pair at the same position has
     * equal id, image and url. The same ads in a different order count as different, and two empty
     * lists count as the same.
     */
    public static boolean checkIsSame(List<ItemGymMainAd> list1, List<ItemGymMainAd> list2){
        if(list1.size()!=list2.size()){
            return false;
        }
        for(int i = 0; i < list1.size(); i++){
            ItemGymMainAd item1 = list1.get(i);
            ItemGymMainAd item2 = list2.get(i);
            // equals is called on item1's image and url, so those must not be null; parseList
            // reads them with getStringNoneNull.
            if(item1.id == item2.id && item1.image.equals(item2.image)
                    && item1.url.equals(item2.url)){
                continue;
            }
            return false;
        }
        return true;
    }

}
