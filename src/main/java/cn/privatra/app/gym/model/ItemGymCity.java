/*
 * Parses the city picker data: an alphabetical index grouped by letter keys, plus a separate
 * hot-city list. Each item holds only a name and, for the indexed list, the capital letter it is
 * filed under.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymCity extends JsonParserBase{
    public String name;
    public String sortKey;

    public static List<ItemGymCity> parseList(JSONObject jo) throws JSONException{
        JSONObject allObject = getJSONObject(jo, "list");
        List<ItemGymCity> list = new ArrayList<ItemGymCity>();
        // Codes 97 to 122 are the lowercase letters a to z, so keys are read in alphabetical order
        // and the flat result stays grouped by letter. Subtracting 32 gives the uppercase form, so
        // for example i = 98 reads key "b" and tags those cities with sortKey "B".
        for(int i = 97; i <= 122; i++){
            JSONArray ary = getJSONArray(allObject, "" + (char)i);
            for(int j = 0; j < ary.length(); j++){
                ItemGymCity item = new ItemGymCity();
                JSONObject jsonObject = ary.getJSONObject(j);
                item.name = getString(jsonObject, "name");
                item.sortKey = "" + (char)(i - 32);
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Hot cities carry only a name; sortKey stays null because they are not filed under any
     * letter.
     */
    public static List<ItemGymCity> parseHotList(JSONObject jsonObject) throws JSONException{
        JSONArray jsonArray = getJSONArray(jsonObject, "hotCity");
        List<ItemGymCity> list = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++){
            ItemGymCity item = new ItemGymCity();
            JSONObject j = jsonArray.getJSONObject(i);
            item.name = getString(j, "name");
            list.add(item);
        }
        return list;
    }

}
