/*
 * Parses a list of bookable days for a gym project. Each day is labelled with either a "today"
 * string or a weekday name, plus a status decoded from a numeric code. The date pattern comes from
 * a string resource, so parseList needs a Context.
 */
package cn.privatra.app.gym.model;

import android.content.Context;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymProjectDay extends JsonParserBase {
    public long time;
    public String week; //今天或星期几
    public String date;// 按time_format_date_MM_dd格式化的日期
    public Status status;// 当前时间段是否有球场状态是可约，0为可约，1为约满，2为不可约
    public enum Status{
        Normal, Full, Empty
    }

    public static List<ItemGymProjectDay> parseList(Context context, JSONObject data) throws JSONException {
        JSONArray array = getJSONArray(data, "list");
        List<ItemGymProjectDay> days = new ArrayList<ItemGymProjectDay>();
        // Today's date is formatted once with the same pattern, so each day can be matched against
        // it by plain string equality.
        final String pattern = context.getString(R.string.time_format_date_MM_dd);
        String dateToday = DateUtils.formatDate(System.currentTimeMillis(), pattern);
        for(int i = 0; i < array.length(); i++){
            ItemGymProjectDay day = new ItemGymProjectDay();
            JSONObject object = array.getJSONObject(i);
            // Seconds are scaled to milliseconds so the value formats on the same basis as
            // System.currentTimeMillis.
            day.time = getLong(object, "time") * 1000;
            day.date = DateUtils.formatDate(day.time, pattern);
            if(day.date.equals(dateToday)){
                day.week = context.getString(R.string.time_today);
            }else{
                day.week = DateUtils.getWeek(context, day.time);
            }
            int status = getInt(object, "status");
            // A code outside 0 to 2 matches no case and leaves status null.
            switch (status){
                case 0:
                    day.status = Status.Normal;
                    break;
                case 1:
                    day.status = Status.Full;
                    break;
                case 2:
                    day.status = Status.Empty;
                    break;
            }
            days.add(day);
        }
        return days;
    }
}
