/*
 * Reads one record per element of the "subList" array in a server response, holding a day's start
 * time and how many bookings on that day wait for confirmation.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待确认预约表的
 */
public class ItemScheduleConfirming extends JsonParserBase {

    public long dayStartTime;  //指定某一天的开始时间
    public int count;  //当天待确认的条数

    public static List<ItemScheduleConfirming> parseList(JSONObject jsonData) throws JSONException {
        JSONArray jsonArray = getJSONArray(jsonData, "subList");

        List<ItemScheduleConfirming> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            ItemScheduleConfirming item = new ItemScheduleConfirming();
            // The server sends seconds, so multiplying by 1000 gives milliseconds: 1700000000
            // becomes 1700000000000.
            item.dayStartTime = getLong(jsonObject, "time") * 1000L;
            item.count = getInt(jsonObject, "count");

            list.add(item);
        }

        return list;
    }
}
