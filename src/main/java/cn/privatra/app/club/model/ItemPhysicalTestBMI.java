/*
 * Parses BMI history under "list" into chart points. Each point has a time in milliseconds, an
 * MM-dd label and a float BMI, and the list is sorted oldest first before it is returned.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPhysicalTestBMI extends JsonParserBase {
    public String date; // 显示时间
    public float bmi;
    public long time;

    public static List<ItemPhysicalTestBMI> parseList(JSONObject object) throws JSONException {
        JSONArray jsonArray = getJSONArray(object, "list");
        List<ItemPhysicalTestBMI> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            ItemPhysicalTestBMI item = new ItemPhysicalTestBMI();
            JSONObject obj = jsonArray.getJSONObject(i);
            // physicalTime arrives in seconds; multiplying the long value by 1000 gives the
            // milliseconds that DateUtils.formatDate and the sort use.
            item.time = getLong(obj, "physicalTime") * 1000;
            item.date = DateUtils.formatDate(item.time, "MM-dd");
            // The double BMI is narrowed to float, which drops precision beyond about seven
            // significant digits.
            item.bmi = (float) getDouble(obj, "bmi");
            list.add(item);
        }
        // Sorts oldest first for the chart. Equal times compare as equal and keep their
        // original order.
        Collections.sort(list, new Comparator<ItemPhysicalTestBMI>() {
            @Override
            public int compare(ItemPhysicalTestBMI item1, ItemPhysicalTestBMI item2) {
                // The times are compared explicitly instead of subtracted, because casting a long
                // difference to int could flip its sign and misorder the list.
                if (item1.time > item2.time)
                    return +1;
                else if (item1.time < item2.time)
                    return -1;
                else
                    return 0;
            }
        });
        return list;
    }
}
