/*
 * Converts a JSON array of joined-club records into a list of ItemClubJoined objects. Each field
 * is read through the getters inherited from JsonParserBase, the list keeps the array's order, and
 * an empty array yields an empty list.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubJoined extends JsonParserBase {

    public int id;
    public String image;
    public String name;
    public String des;
    public String authCode;
    public long joinTime;

    public static List<ItemClubJoined> parseList(JSONArray jsonArray) throws JSONException {
        List<ItemClubJoined> clubs = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            ItemClubJoined club = new ItemClubJoined();
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            club.id = getInt(jsonObject, "clubId");
            club.image = getString(jsonObject, "logo");
            club.name = getString(jsonObject, "clubName");
            club.des = getString(jsonObject, "des");
            club.authCode = getString(jsonObject, "authCode");
            // The insertTime value is multiplied by 1000 to turn seconds into milliseconds, so
            // 1500000000 becomes 1500000000000.
            club.joinTime = getLong(jsonObject, "insertTime") * 1000;
            clubs.add(club);
        }
        return clubs;
    }

}
