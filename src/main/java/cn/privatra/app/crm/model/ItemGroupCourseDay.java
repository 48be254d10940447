/*
 * Bundles one week of group courses: the course list and share info parsed by their own classes,
 * plus seven flags telling which day has courses. parseCourseDates builds the matching seven day
 * timestamps from a Monday start.
 */
package cn.privatra.app.crm.model;

import android.content.Context;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.order.model.ItemGroupCourse;
import cn.privatra.app.order.model.ItemGroupCourseShareInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemGroupCourseDay extends JsonParserBase {

    public enum GroupCoursePageType {

        Manage,             // 管理的团体课列表
        Order               // 预约团体课页面
    }


    public List<ItemGroupCourse> courseItems;
    public ItemGroupCourseShareInfo shareInfo;
    public List<Boolean> dayHasCourseList;

    /**
     * Adds 86400000 ms per day, so a Monday of 0 gives 0, 86400000 and so on up to 518400000.
     */
    public static List<Long> parseCourseDates(long weekMonday) {
        List<Long> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            days.add(weekMonday + 1000L * 24 * 3600 * i);
        }
        return days;
    }

    public static ItemGroupCourseDay parseList(JSONObject jsonObject, Context mContext) throws JSONException {
        ItemGroupCourseDay item = new ItemGroupCourseDay();
        item.courseItems = ItemGroupCourse.parseList(jsonObject, mContext);
        item.shareInfo = ItemGroupCourseShareInfo.parseItem(jsonObject);
        item.dayHasCourseList = new ArrayList<>();
        JSONObject isCourseObj = getJSONObject(jsonObject, "isCourseList");
        // Keys "1" to "7" fill list indexes 0 to 6; a flag is true only when isCourse is exactly
        // 1.
        for (int i = 1; i < 8; i++) {
            JSONObject dayIsCourseObj = getJSONObject(isCourseObj, "" + i);
            int isCourse = getInt(dayIsCourseObj, "isCourse");
            item.dayHasCourseList.add(isCourse == 1);
        }

        return item;
    }

}
