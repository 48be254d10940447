/*
 * Reads reminder settings from the "setting" child object: whether reminders are enabled, the
 * reminder time string and the set of day numbers.
 */
package cn.privatra.app.plan.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提醒设置(训练日查询)
 */

public class ItemSettingTime extends JsonParserBase {

    public int isRemind;
    public String remindTime;
    public Set<Integer> trainingDays = new HashSet<>();

    public ItemSettingTime() {}

    public static ItemSettingTime parseItem(JSONObject jsonObject) throws JSONException {
        jsonObject = getJSONObject(jsonObject, "setting");
        ItemSettingTime planTimeItem = new ItemSettingTime();
        planTimeItem.isRemind = getInt(jsonObject, "enabled");
        planTimeItem.remindTime = getString(jsonObject, "time");
        JSONArray dayArray = getJSONArray(jsonObject, "days");
        for (int i = 0; i < dayArray.length(); ++i) {
            int day = dayArray.getInt(i);
            // Day 7 is folded into 0 so both spellings land on one entry. For example, days [1, 3,
            // 7] give {0, 1, 3}, and [0, 7] give just {0} because the set drops duplicates.
            if (day == 7) {
                day = 0;
            }

            planTimeItem.trainingDays.add(day);
        }

        return planTimeItem;
    }
}
