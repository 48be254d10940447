/*
 * Builds per-day calorie entries from the header array and marks where each day falls relative to
 * today's date.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemExerciseDay extends JsonParserBase {

    public String date;
    public double cal;
    public int isToday;
    public String formatDate;

    public static List<ItemExerciseDay> parseList(JSONObject jsonObject) throws JSONException {
        JSONArray array = getJSONArray(jsonObject, "header");
        List<ItemExerciseDay> days = new ArrayList<>();

        String todayDate = DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        boolean foundTodayDate = false;
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonData = array.getJSONObject(i);
            ItemExerciseDay day = new ItemExerciseDay();
            day.date = jsonData.getString("day");
            // Drops the first five characters of a yyyy-MM-dd string, which are the year and its
            // dash, and turns the remaining dash into a slash, giving MM/dd.
            day.formatDate = day.date.substring(5).replace('-', '/');
            // isToday is -1 for entries before the one matching today, 0 for that entry and 1 for
            // every entry after it. This assumes the array is in date order; if today never
            // appears, every entry is -1.
            if (foundTodayDate) {
                day.isToday = 1;
            } else {
                if (todayDate.equals(day.date)) {
                    day.isToday = 0;
                    foundTodayDate = true;
                } else {
                    day.isToday = -1;
                }
            }
            day.cal = getDouble(jsonData, "sum_cal");
            days.add(day);
        }

        return days;
    }

}
