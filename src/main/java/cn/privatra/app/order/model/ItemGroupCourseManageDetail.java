/*
 * Parses a course-management detail response into one display model. Course facts come from
 * "syllabus", and booking prompts and the overall status come from "subInfo". The booked members
 * come from ItemGroupCourseOrderedMember.parseList, applied to the whole response. Several fields
 * become ready-to-show text through the Activity's string resources. "syllabus" and "subInfo" are
 * both required, because getJSONObject throws JSONException when either is missing.
 */
package cn.privatra.app.order.model;

import android.app.Activity;
import android.text.TextUtils;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGroupCourseManageDetail extends JsonParserBase {

    public String id;

    /**
     * 课程标题
     */
    public String title;

    /**
     * 持续时长
     */
    public String duration;

    /**
     * 教练的信息
     */
    public String coachName;

    public int coachId;

    public String coachAvatar;

    /**
     * 课程的具体内容
     */
    public String introduce;

    /**
     * 课程的开始时间
     */
    public String startTime;

    public String coursePlace;

    public ItemGroupCourse.CourseType courseType;

    public List<ItemGroupCourseLabel> labels;

    public String openPromptInfo;

    public String orderPromptInfo;

    public String courseWholeStatusExtraInfo;

    public ItemGroupCourse.CourseStatus wholeStatus;

    public List<ItemGroupCourseOrderedMember> orderedMembers;

    /**
     * 解析课程管理的详情
     */
    public static ItemGroupCourseManageDetail parseItem(JSONObject object, Activity activity) throws JSONException {
        ItemGroupCourseManageDetail detailItem = new ItemGroupCourseManageDetail();
        JSONObject jsonSyllabus = object.getJSONObject("syllabus"); //课程的详细信息
        detailItem.id = getString(jsonSyllabus, "id");
        detailItem.title = getString(jsonSyllabus, "title");
        // The number is followed by a localized length suffix, so duration is display text and not
        // a number.
        detailItem.duration = getInt(jsonSyllabus, "duration") + activity.getString(R.string.txt_group_course_detail_time_length);
        detailItem.coachName = getString(jsonSyllabus, "coach");
        detailItem.coachId = getInt(jsonSyllabus, "coachId");
        detailItem.coachAvatar = getString(jsonSyllabus, "coachAvatar");
        detailItem.introduce = getString(jsonSyllabus, "content");
        int classType = getInt(jsonSyllabus, "classType");
        // The course type here comes from a numeric classType: 0 gives GroupCourse, while 1 and
        // every other value give NormalCourse. ItemGroupCourse instead reads a "type" string.
        if (0 == classType) {
            detailItem.courseType = ItemGroupCourse.CourseType.GroupCourse;
        } else if (1 == classType) {
            detailItem.courseType = ItemGroupCourse.CourseType.NormalCourse;
        } else {
            detailItem.courseType = ItemGroupCourse.CourseType.NormalCourse;
        }

        // 处理标签列表信息
        List<ItemGroupCourseLabel> labels = new ArrayList<>();
        JSONArray tags = getJSONArray(jsonSyllabus, "tags");
        for (int index = 0; index < tags.length(); index++) {
            // These labels leave type null, whereas ItemGroupCourse marks its free tags as Normal.
            ItemGroupCourseLabel label = new ItemGroupCourseLabel();
            label.name = tags.getString(index);
            labels.add(label);
        }
        detailItem.labels = labels;

        // 处理课程的开课时间
        String openDay = getString(jsonSyllabus, "dayTime");
        String startTime = getString(jsonSyllabus, "startTime");
        String endTime = getString(jsonSyllabus, "endTime");
        String weekName = getString(jsonSyllabus, "weekname");
        // Four values fill the localized format in a fixed order: day, week name, start time, end
        // time. The resource must take four placeholders in that order.
        detailItem.startTime = String.format(activity.getString(R.string.txt_group_course_detail_start_time), openDay, weekName, startTime, endTime);

        // 课程地点信息
        detailItem.coursePlace = getString(jsonSyllabus, "place");

        // 课程预约信息
        JSONObject jsonSubInfo = object.getJSONObject("subInfo");
        detailItem.openPromptInfo = getString(jsonSubInfo, "openGroupDesc");
        detailItem.orderPromptInfo = getString(jsonSubInfo, "subDesc");

        String subTime = getString(jsonSubInfo, "subTime");
        if (!TextUtils.isEmpty(subTime)) {
            // A non-empty subTime gets a leading comma and space, so "x" becomes ", x"; an empty
            // or null value is stored unchanged.
            detailItem.courseWholeStatusExtraInfo = String.format(", %s", subTime);
        } else {
            detailItem.courseWholeStatusExtraInfo = subTime;
        }

        // 课程状态处理
        int courseStatus = getInt(jsonSubInfo, "statusRight");
        // Uses the same code mapping as ItemGroupCourse, except that 9 is not listed here; it
        // falls through to UnShow along with 1 and unknown codes.
        if (0 == courseStatus) {
            detailItem.wholeStatus = ItemGroupCourse.CourseStatus.UnShow;
        } else if (2 == courseStatus) {
            detailItem.wholeStatus = ItemGroupCourse.CourseStatus.HasCancel;
        } else if (3 == courseStatus) {
            detailItem.wholeStatus = ItemGroupCourse.CourseStatus.CourseIng;
        } else if (4 == courseStatus) {
            detailItem.wholeStatus = ItemGroupCourse.CourseStatus.HasFull;
        } else if (5 == courseStatus) {
            detailItem.wholeStatus = ItemGroupCourse.CourseStatus.OrderEnd;
        } else if (6 == courseStatus) {
            detailItem.wholeStatus = ItemGroupCourse.CourseStatus.EnableOrder;
        } else if (7 == courseStatus) {
            detailItem.wholeStatus = ItemGroupCourse.CourseStatus.UnStartOrder;
        } else if (8 == courseStatus) {
            detailItem.wholeStatus = ItemGroupCourse.CourseStatus.HasEnd;
        } else {
            detailItem.wholeStatus = ItemGroupCourse.CourseStatus.UnShow;
        }

        // 已预约成员列表
        detailItem.orderedMembers = ItemGroupCourseOrderedMember.parseList(object);
        // The member list is read from the top-level object, not from "syllabus" or "subInfo".
        return detailItem;
    }

}
