/*
 * Parses the "list" array of course consumption records, one object per element in array order.
 * "userName" maps to memberName and "cardTitle" to cardName.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemReceptionistCourseEliminateRecord extends JsonParserBase {
    public String coachName;
    public long spendTime;
    public String memberName;
    public String cardName;


    public static List<ItemReceptionistCourseEliminateRecord> parseList(JSONObject json) throws JSONException {
        JSONArray array = getJSONArray(json, "list");
        List<ItemReceptionistCourseEliminateRecord> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemReceptionistCourseEliminateRecord item = new ItemReceptionistCourseEliminateRecord();
            item.coachName = getString(object, "coachName");
            // spendTime arrives as seconds in an int. Multiplying by 1000L makes the product a
            // long, so 1,700,000,000 becomes 1,700,000,000,000 ms without int overflow.
            item.spendTime = 1000L * getInt(object, "spendTime");
            item.memberName = getString(object, "userName");
            item.cardName = getString(object, "cardTitle");
            items.add(item);
        }

        return items;
    }
}
