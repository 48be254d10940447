/*
 * Turns a group-course detail JSON response into one display model. parseItem reads the syllabus
 * object for course, coach and schedule data, and the subInfo object for booking state. It then
 * reads the top-level links, the club object, the card list and the classroom seat layout. Booking
 * state is held twice: in this class's CourseStatus, taken from subStatus, and in the shared
 * ItemGroupCourse.CourseStatus, taken from statusRight, and the second mapping may overwrite the
 * first. Labels are kept as string resource ids for the caller to resolve, and
 * getDetailInfoNameRes supplies the captions for the info rows.
 */
package cn.privatra.app.order.model;

import android.app.Activity;
import android.text.TextUtils;

import cn.privatra.app.App;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemPayCourseOrderCard;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团课课程详情
 */

public class ItemGroupCourseOrderDetail extends JsonParserBase {
    /**
     * 课程预约状态
     */
    public enum CourseStatus {
        /**
         * Constant order is not the server code; parseItem maps subStatus codes 0 to 9 explicitly
         * and sends any other code to UnKnown.
         */
        OrderCourse(R.string.txt_group_course_detail_order_status_order_immediately),
        EnableCancelOrder(R.string.txt_group_course_detail_order_status_cancel_order),
        HasOrdered(R.string.txt_group_course_detail_order_has_order),
        HasFull(R.string.txt_group_course_detail_order_has_full),
        UnStartOrder(R.string.txt_group_course_detail_order_un_start_order),
        HasCancel(R.string.txt_group_course_detail_order_has_cancel),
        HasEnd(R.string.txt_group_course_detail_order_has_end),
        HasEndOrder(R.string.txt_group_course_detail_order_has_end_order),
        CourseIng(R.string.txt_group_course_detail_order_ing),
        UnNeedOrder(R.string.txt_group_course_detail_order_un_need_order),
        UnKnown(R.string.txt_group_course_unknown_info);

        /**
         * Holds an R.string id, not a server value, so it must be resolved through getString
         * before display.
         */
        public int mCourseValue;
        CourseStatus(int value) {
            mCourseValue = value;
        }
    }

    public String image;                  //背景图片
    public String id;                     //课程id
    public int groupId;                   //课程类型id
    /**
     * Set from the classType key, not the courseType key, which instead drives isShowOrderButton.
     */
    public ItemGroupCourse.CourseType courseType;      //课程类型
    public String name;                   //课程名
    public String coachName;              //教练名
    public String coachAvatar;            //教练头像
    public String duration;               //时长
    /**
     * Filled from subInfo.statusRight; separate from status, which uses this class's own enum.
     */
    public ItemGroupCourse.CourseStatus courseOrderStatus;//课程预约状态
    public boolean isMember;              //是否为会员
    public int courseSelfCancelMins;      //自己取消预约时间
    /**
     * In milliseconds: the startTimeStamp seconds multiplied by 1000.
     */
    public long courseStartTimeDate;//课程开始的时间戳
    public boolean isShowRecommendBuy;  //是否显示推荐购卡
    /**
     * True when isVipUserSub is 0.
     */
    public boolean isUnMemberEnableOrder;//非会员是否允许约课
    public List<ItemGroupCourseLabel> labels;  //课程标签
    public String startWeek;              //上课星期几
    public String startDate;              //上课日期
    public String startHour;              //上课开始时间
    public String endHour;                //上课结束时间
    public String address;                //上课地址
    public List<ItemCourseOrderPaySeatNumber> seatNumbers;//座位列表
    public boolean isShowSeatNumbers;     //是否显示座位
    public String openInfo;               //开课情况
    public String orderInfo;              //预约情况
    public String startTimeStr;           //开课时间
    public String des;                    //课程说明
    public List<ItemPayCourseOrderCard> cardList;         //购卡列表
    public boolean isNeedReduceCardTimes; //是否使用卡次预约
    public boolean isOldCourseOrderPay;   //是否为老预约付款
    public String moreInfoUrl;            //全部详情链接
    public String shareUrl;               //分享链接
    public String clubName;              //会所名称
    public int clubId;                  //会所id
    public boolean isAllowCancelSub;      //是否允许取消预约
    /**
     * Read from subInfo.seatNumber as a single int.
     */
    public int seatNumber;                //已预约座位数

    public boolean isShowOrderButton;     //是否可预约课程
    /**
     * Filled from subInfo.subStatus, then overwritten when statusRight is 4 (to HasFull, unless
     * already booked) or 8 (to HasEnd).
     */
    public CourseStatus status;

    /**
     * Either subTime prefixed with a comma and a space, or subTime unchanged when it is null or
     * empty.
     */
    public String courseWholeStatusExtraInfo;//预约课程的全部信息


    /**
     * 课程详情信息栏数据
     */
    public static int[] getDetailInfoNameRes() {
        // Captions come in a fixed order: time, place, status, order, start course. A new array is
        // built on each call, so a caller may change its copy.
        return new int[] {R.string.txt_group_course_detail_item_name_time,
            R.string.txt_group_course_detail_item_name_place,
            R.string.txt_group_course_detail_item_name_status,
            R.string.txt_group_course_detail_item_name_order,
            R.string.txt_group_course_detail_item_name_start_course
        };
    }

    /**
     * 课程详情信息
     */
    public static ItemGroupCourseOrderDetail parseItem(JSONObject jsonObject, Activity activity) throws JSONException {
        ItemGroupCourseOrderDetail item = new ItemGroupCourseOrderDetail();
        // org.json's getJSONObject throws JSONException when syllabus is absent or not an object,
        // so the whole parse fails instead of returning a partial item; subInfo and club behave
        // the same way.
        JSONObject syllabusJsonObject = jsonObject.getJSONObject("syllabus");
        item.image = getString(syllabusJsonObject, "image");
        item.id = getString(syllabusJsonObject, "id");
        item.groupId = getInt(syllabusJsonObject, "groupId");
        item.name = getString(syllabusJsonObject, "title");
        // Formats the integer duration into the course-length template through the application
        // context rather than the passed activity.
        item.duration = String.format(App.getInstance().getString(R.string.txt_group_course_detail_course_length), getInt(syllabusJsonObject, "duration"));
        item.coachName = getString(syllabusJsonObject, "coach");
        item.coachAvatar = getString(syllabusJsonObject, "coachAvatar");
        // The syllabus courseType flag only controls the order button: 1 shows it, and any other
        // value hides it.
        item.isShowOrderButton = getInt(syllabusJsonObject, "courseType") == 1;
        item.des = getString(syllabusJsonObject, "content");
        item.isNeedReduceCardTimes = getInt(syllabusJsonObject, "isNeedDeduct") == 1;
        item.isOldCourseOrderPay = getInt(syllabusJsonObject, "oldVersion") == 1;
        item.isMember = getInt(syllabusJsonObject, "isVip") == 1;
        // Inverted flag: a non-member may book when isVipUserSub is 0.
        item.isUnMemberEnableOrder = getInt(syllabusJsonObject, "isVipUserSub") == 0;
        item.isShowSeatNumbers = getInt(syllabusJsonObject, "isSelectNum") == 1;
        // The int seconds value is widened by the long multiply, so the millisecond result cannot
        // overflow int.
        item.courseStartTimeDate = getInt(syllabusJsonObject, "startTimeStamp") * 1000L;
        // Only members can be shown the recommended card purchase, and only when isHasFeeCard is
        // 0; non-members always get false.
        item.isShowRecommendBuy = item.isMember ? getInt(syllabusJsonObject, "isHasFeeCard") == 0 : false;

        item.isAllowCancelSub = getInt(syllabusJsonObject, "isAllowCancelSub") == 1;
        int courseTypeValue = getInt(syllabusJsonObject, "classType");
        // classType 0 maps to GroupCourse; 1 and every other value map to NormalCourse.
        if (courseTypeValue == 0) {
            item.courseType = ItemGroupCourse.CourseType.GroupCourse;
        } else if (courseTypeValue == 1) {
            item.courseType = ItemGroupCourse.CourseType.NormalCourse;
        } else {//other type
            item.courseType = ItemGroupCourse.CourseType.NormalCourse;
        }

        List<ItemGroupCourseLabel> labels = new ArrayList<>();
        // Each tags entry is a plain string that becomes the name of one label, in array order.
        JSONArray labelArray = getJSONArray(syllabusJsonObject, "tags");
        for (int i = 0; i < labelArray.length(); i++) {
            ItemGroupCourseLabel label = new ItemGroupCourseLabel();
            label.name = labelArray.getString(i);
            labels.add(label);
        }
        item.labels = labels;

        item.startWeek = getString(syllabusJsonObject, "weekname");
        item.startDate = getString(syllabusJsonObject, "dayTime");
        item.startHour = getString(syllabusJsonObject, "startTime");
        item.endHour = getString(syllabusJsonObject, "endTime");
        String startWeekStr = getString(syllabusJsonObject, "weekname");
        // Template arguments go in the order date, weekday, start hour, end hour.
        item.startTimeStr = String.format(activity.getString(R.string.txt_group_course_detail_start_time), item.startDate, startWeekStr, item.startHour, item.endHour);
        item.address = getString(syllabusJsonObject, "place");

        JSONObject orderJsonObject = jsonObject.getJSONObject("subInfo");
        item.openInfo = getString(orderJsonObject, "openGroupDesc");
        item.orderInfo = getString(orderJsonObject, "subDesc");
        item.seatNumber = getInt(orderJsonObject, "seatNumber");
        item.courseSelfCancelMins = getInt(orderJsonObject, "selfCancelTime");
        String subString = getString(orderJsonObject, "subTime");
        // TextUtils.isEmpty treats null and an empty string alike; e.g. a subTime of 18:00 becomes
        // ", 18:00".
        if (!TextUtils.isEmpty(subString)) {
            item.courseWholeStatusExtraInfo = String.format(", %s", subString);
        } else {
            item.courseWholeStatusExtraInfo = subString;
        }
        // Codes 0 to 9 map one-to-one onto the first ten constants; any other code becomes
        // UnKnown.
        int courseStatusValue = getInt(orderJsonObject, "subStatus");
        if (courseStatusValue == 0) {//可预约
            item.status = CourseStatus.OrderCourse;
        } else if (courseStatusValue == 1) {//可预约取消
            item.status = CourseStatus.EnableCancelOrder;
        } else if (courseStatusValue == 2) {//已预约
            item.status = CourseStatus.HasOrdered;
        } else if (courseStatusValue == 3) {//已满员
            item.status = CourseStatus.HasFull;
        } else if (courseStatusValue == 4) {//未开始预约
            item.status = CourseStatus.UnStartOrder;
        } else if (courseStatusValue == 5) {//已取消
            item.status = CourseStatus.HasCancel;
        } else if (courseStatusValue == 6) {//已下课
            item.status = CourseStatus.HasEnd;
        } else if (courseStatusValue == 7) {//已结束预约
            item.status = CourseStatus.HasEndOrder;
        } else if (courseStatusValue == 8) {//课程中
            item.status =  CourseStatus.CourseIng;
        } else if (courseStatusValue == 9) {
            item.status = CourseStatus.UnNeedOrder;
        } else {
            item.status = CourseStatus.UnKnown;
        }

        // statusRight is read after subStatus and may overwrite status, so these two blocks must
        // keep this order.
        int orderStatusValues = getInt(orderJsonObject, "statusRight");

        // 0, 1 and any unlisted value all give UnShow, since 1 has no branch of its own.
        if (orderStatusValues == 0) {
            item.courseOrderStatus =  ItemGroupCourse.CourseStatus.UnShow;
        } else if (orderStatusValues == 2) {
            item.courseOrderStatus = ItemGroupCourse.CourseStatus.HasCancel;
        } else if (orderStatusValues == 3) {
            item.courseOrderStatus = ItemGroupCourse.CourseStatus.CourseIng;
        } else if (orderStatusValues == 4) {
            item.courseOrderStatus = ItemGroupCourse.CourseStatus.HasFull;//服务端定义的已满员

            // Full overrides the subStatus result except when the user already holds a booking.
            // E.g. subStatus 0 with statusRight 4 ends as HasFull, but subStatus 2 with
            // statusRight 4 stays HasOrdered.
            if (item.status != CourseStatus.HasOrdered &&
                    item.status != CourseStatus.EnableCancelOrder) {
                item.status = CourseStatus.HasFull;
            }
        } else if (orderStatusValues == 5) {
            item.courseOrderStatus = ItemGroupCourse.CourseStatus.OrderEnd;
        } else if (orderStatusValues == 6) {
            item.courseOrderStatus = ItemGroupCourse.CourseStatus.EnableOrder;//服务端定义的未开始预约，可预约即未开始预约
        } else if (orderStatusValues == 7) {
            item.courseOrderStatus = ItemGroupCourse.CourseStatus.UnStartOrder;
        } else if (orderStatusValues == 8) {
            item.courseOrderStatus = ItemGroupCourse.CourseStatus.HasEnd;
            // A finished course forces HasEnd whatever subStatus said.
            item.status = CourseStatus.HasEnd;
        }else {
            item.courseOrderStatus = ItemGroupCourse.CourseStatus.UnShow;
        }


        item.moreInfoUrl = getString(jsonObject, "contentUrl");
        item.shareUrl = getString(jsonObject, "shareUrl");

        // club is required: org.json throws JSONException when it is missing.
        JSONObject clubJsonObject = jsonObject.getJSONObject("club");
        item.clubName = getString(clubJsonObject, "clubName");
        item.clubId = getInt(clubJsonObject, "clubId");

        List<ItemPayCourseOrderCard> cardList = new ArrayList<>();
        JSONArray cardArray = getJSONArray(jsonObject, "cardList");
        // One charge-rule text is fetched once and set on every card.
        String chargesStr = activity.getString(R.string.txt_group_course_detail_card_charge_rule);
        for (int i = 0; i < cardArray.length(); i++) {
            JSONObject cardObject = cardArray.getJSONObject(i);
            ItemPayCourseOrderCard card = new ItemPayCourseOrderCard();
            card.isSelected = false;
            // Every card from this response is typed PersonalCoachCard and starts unselected.
            card.cardType = ItemPayCourseOrderCard.PayChargesCardType.PersonalCoachCard;
            card.cardId = getInt(cardObject, "id");
            card.cardName = getString(cardObject, "title");
            card.cardPayChargesRule = chargesStr;
            // Remaining uses come from lastCounts.
            card.cardRemainTimes= getInt(cardObject, "lastCounts");

            cardList.add(card);
        }
        item.cardList = cardList;

        JSONObject classRoomJsonObject = getJSONObject(jsonObject, "classroom");
        // number lists every seat; disNum lists the seats that cannot be chosen.
        JSONArray numberArray = getJSONArray(classRoomJsonObject, "number");

        List<ItemCourseOrderPaySeatNumber> seatNumbers = new ArrayList<>();
        for (int i = 0; i < numberArray.length(); i++) {
            ItemCourseOrderPaySeatNumber num = new ItemCourseOrderPaySeatNumber();
            num.numberInitialStatus = ItemCourseOrderPaySeatNumber.NumberStatus.EnableChoose;
            num.isNumberSelected = false;
            // The cast needs org.json to hold each entry as an Integer; a string or a value stored
            // as Long throws ClassCastException.
            num.numberValue = (Integer)numberArray.get(i);
            seatNumbers.add(num);
        }

        JSONArray disableNumberArray = getJSONArray(classRoomJsonObject, "disNum");
        // Marks each disabled number on the first seat with the same value and ignores numbers not
        // in the seat list. E.g. number [1,2,3] with disNum [2,5] leaves seats 1 and 3 choosable
        // and seat 2 disabled.
        for (int i = 0; i < disableNumberArray.length(); i++) {
            int disableNumber = (Integer)disableNumberArray.get(i);
            for (int j = 0; j < seatNumbers.size(); j++) {
                if (seatNumbers.get(j).numberValue == disableNumber) {
                    seatNumbers.get(j).numberInitialStatus = ItemCourseOrderPaySeatNumber.NumberStatus.DisableChoose;
                    break;
                }
            }
        }
        item.seatNumbers = seatNumbers;

        return item;
    }

}
