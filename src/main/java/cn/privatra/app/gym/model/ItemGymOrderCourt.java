/*
 * Parses the "courtWeek" array of a gym order into one ItemGymOrderCourt per booked court slot.
 * Besides the raw fields, it adds a formatted date string and a week index.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymOrderCourt  extends JsonParserBase {

    public String id;
    public int half;//0不是半场，1表示半场
    public String name;
    public long date;
    public String dateStr;
    public int weekIndex;
    public String startTime;
    public String endTime;
    public double price;
    /**
     * Package-private and called from ItemGymOrder.parseItem; the output list keeps the array
     * order.
     */
    static List<ItemGymOrderCourt> parseList(JSONArray array) throws JSONException{
        List<ItemGymOrderCourt> courts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ItemGymOrderCourt court = new ItemGymOrderCourt();
            JSONObject row = array.getJSONObject(i);
            court.id = getString(row, "courtId");
            court.name = getStringNoneNull(row,"courtName");
            // Seconds are scaled to milliseconds before formatting, so dateStr is derived from the
            // scaled value.
            court.date = getLong(row, "date") * 1000;
            court.dateStr = DateUtils.formatDate(court.date,"yyyy-MM-dd");
            // The raw day is reduced modulo 7, e.g. 7 becomes 0 and 3 stays 3.
            court.weekIndex = getInt(row,"day") % 7;
            court.startTime = getString(row,"startTime");
            court.endTime = getString(row,"endTime");
            court.price = getDouble(row,"price");
            court.half = getInt(row,"half");
            courts.add(court);
        }
        return courts;
    }
}
