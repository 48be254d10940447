/*
 * Models one course in a course list and parses the "syllabusesData" array into such items. For
 * each entry, parseList reads the basic fields and maps the "type" string and the "statusRight"
 * code onto CourseType and CourseStatus. It then builds the label list from three sources in a
 * fixed order: the "isSyllabus" flag, the "status" code, and the free "tags" strings. The Context
 * supplies localized text for the duration suffix and the label names. Each CourseStatus carries a
 * string resource id, and ItemGroupCourseManageDetail reuses both enums.
 */
package cn.privatra.app.order.model;

import android.content.Context;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 社团课程实体类
 */

public class ItemGroupCourse extends JsonParserBase {

    /**
     * id
     */
    public String id;

    /**
     * 课程名字
     */
    public String name;

    /**
     * 教练名字
     */
    public String coachName;

    /**
     * 教练id
     */
    public int coachId;

    /**
     * 课程开始的时间
     */
    public String startHourTime;

    /**
     * 课程结束的时间
     */
    public String endHourTime;

    /**
     * 课程时长,单位:分钟
     */
    public String duration;

    /**
     * 课程天数
     */
    public String dayTime;

    /**
     * 该课程是否是团课，详见CourseType
     */
    public CourseType courseType;

    /**
     * 当前课程的状态，详见CourseStatus
     */
    public CourseStatus courseStatus;

    /**
     * 课程可容纳人数
     */
    public int enableOrderLimitPersonCount;

    /**
     * 已预约人数
     */
    public int hasOrderedPersonCount;

    /**
     * 缺多少人开课
     */
    public int lackCount;

    /**
     * 课程的标签列表
     */
    public List<ItemGroupCourseLabel> itemGroupCourseLabels;

    /**
     * 是否需要跳转到自然人主页，如果是则该属性值为地址
     */
    public String courseLink;

    /**
     * 是否跳转到自然人页面
     */
    public boolean isRedirectToNaturePage;

    /**
     * 课程类型
     */
    public enum CourseType {
        /**
         * Each constant carries the string that getCourseType matches against.
         */
        GroupCourse("group"), // 团课
        NormalCourse("curriculum"); // 课程

        public String courseTypeValue;
        CourseType(String value) {
            this.courseTypeValue = value;
        }

        /**
         * Does a linear match on courseTypeValue, and any unmatched string falls back to
         * NormalCourse. A null value throws NullPointerException, because equals is called on it.
         */
        public static CourseType getCourseType(String value) {
            CourseType[] enums = CourseType.values();
            for (CourseType c : enums) {
                if (value.equals(c.courseTypeValue)) {
                    return c;
                }
            }
            return NormalCourse;
        }
    }

    /**
     * 课程状态
     */
    public enum CourseStatus {
        UnShow(R.string.txt_group_course_unknown_info),
        HasCancel(R.string.txt_group_course_detail_order_has_cancel), // 课程已被取消
        CourseIng(R.string.txt_group_course_detail_order_ing), // 进行中
        HasFull(R.string.txt_group_course_detail_order_has_full), // 已满员
        OrderEnd(R.string.txt_group_course_detail_order_end), // 预约结束
        EnableOrder(R.string.txt_group_course_detail_order_enable), // 可预约
        UnStartOrder(R.string.txt_group_course_detail_un_start_order), // 未到开始预约的时间
        HasEnd(R.string.txt_group_course_detail_has_end), // 已结束
        UnNeedOrder(R.string.txt_group_course_detail_order_un_need_order); // 无需预约

        /**
         * An Android string resource id, turned into text through a Context.
         */
        public int statusRes;
        CourseStatus(int status) {
            this.statusRes = status;
        }
    }

    /**
     * 解析课程列表数据
     */
    public static List<ItemGroupCourse> parseList(JSONObject json, Context context) throws JSONException {
        // A missing key and a non-array value both give an empty list rather than an exception.
        List<ItemGroupCourse> items = new ArrayList<>();
        if (json.has("syllabusesData")) {
            // The check runs on the value's string form before it is read as an array.
            if (!isJSONArray(json.get("syllabusesData").toString())) {
                return items;
            }
            JSONArray array = json.getJSONArray("syllabusesData");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ItemGroupCourse itemGroupCourse = new ItemGroupCourse();
                itemGroupCourse.id = getString(object, "id");
                itemGroupCourse.name = getString(object, "title");
                JSONObject jsonCoach = getJSONObject(object, "coach");
                itemGroupCourse.coachName = getString(jsonCoach, "nickname");
                itemGroupCourse.coachId = getInt(jsonCoach, "id");
                itemGroupCourse.startHourTime = getString(object, "startTime");
                itemGroupCourse.endHourTime = getString(object, "endTime");
                itemGroupCourse.dayTime = getString(object, "dayTime");
                // Duration becomes display text, the number followed by the localized minutes
                // string, so it is no longer numeric.
                itemGroupCourse.duration = getInt(object, "duration") + context.getString(R.string.time_minutes);
                // Only an isGroup of exactly 1 sets the redirect flag; the link is read whatever
                // the flag's value.
                itemGroupCourse.isRedirectToNaturePage = (getInt(object, "isGroup") == 1);
                itemGroupCourse.courseLink = getString(object, "url");

                // 处理课程的类型 -- >是否是团课
                String courseType = getString(object, "type");
                // "group" maps to GroupCourse. "default" and every other string, including a
                // missing one, map to NormalCourse; getCourseType is not used here.
                if ("group".equals(courseType)) {
                    itemGroupCourse.courseType = CourseType.GroupCourse;
                } else if ("default".equals(courseType)){
                    itemGroupCourse.courseType = CourseType.NormalCourse;
                } else {
                    itemGroupCourse.courseType = CourseType.NormalCourse;
                }

                // 处理课程的状态
                int courseStatus = getInt(object, "statusRight");
                // statusRight codes 2 to 9 map, in enum order, from HasCancel to UnNeedOrder. Code
                // 0, code 1 and any unknown code all give UnShow.
                if (0 == courseStatus) {
                    itemGroupCourse.courseStatus = CourseStatus.UnShow;
                } else if (2 == courseStatus) {
                    itemGroupCourse.courseStatus = CourseStatus.HasCancel;
                } else if (3 == courseStatus) {
                    itemGroupCourse.courseStatus = CourseStatus.CourseIng;
                } else if (4 == courseStatus) {
                    itemGroupCourse.courseStatus = CourseStatus.HasFull;
                } else if (5 == courseStatus) {
                    itemGroupCourse.courseStatus = CourseStatus.OrderEnd;
                } else if (6 == courseStatus) {
                    itemGroupCourse.courseStatus = CourseStatus.EnableOrder;
                } else if (7 == courseStatus) {
                    itemGroupCourse.courseStatus = CourseStatus.UnStartOrder;
                } else if (8 == courseStatus) {
                    itemGroupCourse.courseStatus = CourseStatus.HasEnd;
                } else if (9 == courseStatus) {
                    itemGroupCourse.courseStatus = CourseStatus.UnNeedOrder;
                } else {
                    itemGroupCourse.courseStatus = CourseStatus.UnShow;
                }

                itemGroupCourse.enableOrderLimitPersonCount = getInt(object, "enablePeopleCount");
                itemGroupCourse.hasOrderedPersonCount = getInt(object, "subscribeNum");

                List<ItemGroupCourseLabel> itemGroupCourseLabels = new ArrayList<>();
                // 处理集合的标签
                if (getInt(object, "isSyllabus") == 1) { // 已经在我的课程安排表中
                    // The HasOrder label, when present, is always first in the list.
                    ItemGroupCourseLabel itemGroupCourseLabel = new ItemGroupCourseLabel();
                    itemGroupCourseLabel.type = ItemGroupCourseLabel.LabelType.HasOrder;
                    itemGroupCourseLabel.name = context.getString(R.string.txt_group_course_detail_order_has_order);
                    itemGroupCourseLabels.add(itemGroupCourseLabel);
                }
                // "status" is a different code from statusRight. Only 5 and 6 add a label; 0, 1
                // and any other value add none.
                int isGroupStatus = getInt(object, "status");
                itemGroupCourse.lackCount = getInt(object, "lackCount");
                // This label object is built on every pass but added to the list only for status 5
                // or 6.
                ItemGroupCourseLabel itemGroupCourseLabel = new ItemGroupCourseLabel();
                // 只处理特定的状态
                if (0 == isGroupStatus || 1 == isGroupStatus) {
                } else if (5 == isGroupStatus) { //缺少多少人开课
                    itemGroupCourseLabel.type = ItemGroupCourseLabel.LabelType.LackStartCourse;
                    // lackCount is read before this point so it can fill the format; a lackCount
                    // of 3 yields the localized text with 3 in it.
                    itemGroupCourseLabel.name = String.format(context.getString(R.string.txt_group_course_detail_lack_of_person_to_open_course), itemGroupCourse.lackCount);
                    itemGroupCourseLabels.add(itemGroupCourseLabel);
                } else if (6 == isGroupStatus) { //已经成功开课
                    itemGroupCourseLabel.type = ItemGroupCourseLabel.LabelType.HasStartCourse;
                    itemGroupCourseLabel.name = context.getString(R.string.txt_group_course_detail_has_open);
                    itemGroupCourseLabels.add(itemGroupCourseLabel);
                }

                // 处理普通的标签
                JSONArray tags = getJSONArray(object, "tags");
                // Free tags come after the flag and status labels, each typed Normal and named by
                // the raw tag string.
                for (int index = 0; index < tags.length(); index++) {
                    ItemGroupCourseLabel normalLabel = new ItemGroupCourseLabel();
                    normalLabel.type = ItemGroupCourseLabel.LabelType.Normal;
                    normalLabel.name = tags.getString(index);
                    itemGroupCourseLabels.add(normalLabel);
                }
                itemGroupCourse.itemGroupCourseLabels = itemGroupCourseLabels;
                // Courses are added in the same order as the source array.
                items.add(itemGroupCourse);
            }
        }
        return items;
    }

}
