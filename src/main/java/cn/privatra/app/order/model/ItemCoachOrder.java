/*
 * Builds a coach's schedule model from one JSON response. It reads the club's working window from
 * "periods" and turns each "counts" entry into one per-day status. Each "coll" entry becomes an
 * ItemOrderCoach, kept only when both its start and end fall inside that window. Optional share
 * details are copied when present. parseItem is the entry point, and checkOrderDateInWorkTime is
 * the filter it applies to each order.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 教练可以安排课程的时间
 */
public class ItemCoachOrder extends JsonParserBase {
    /**
     * 体育馆开工时间
     */
    public long clubStartWorkTime;
    /**
     * 体育馆结束工作时间
     */
    public long clubEndWorkTime;

    /**
     * 教练安排日期
     */
    public String time;

    /**
     * 当前未完成的课程订单信息
     */
    public List<ItemOrderCoach> itemOrderInfo;

    /**
     * 教练时间安排
     */
    public List<ItemCoachOrder> items;

    /**
     * 日历每天安排状态
     */
    public List<ItemCoachOrderDayStatus> coachOrderDayStatusItems;

    /**
     * 是否有分享的信息数据
     */
    public boolean isHasShareInfo;

    /**
     * 分享地址
     */
    public String shareInfoUrl;

    /**
     * 分享标题
     */
    public String shareInfoTitle;

    /**
     * 分享描述
     */
    public String shareInfoDesc;

    /**
     * 分享图片地址
     */
    public String shareInfoImageUrl;

    /**
     * The object's own getJSONObject and getJSONArray throw JSONException when "periods", "counts"
     * or "coll" is absent, so those three keys are required; the remaining fields go through the
     * inherited getter helpers.
     */
    public static ItemCoachOrder parseItem(JSONObject object) throws JSONException {
        ItemCoachOrder itemOrder = new ItemCoachOrder();
        //解析体育馆安排时间
        JSONObject periodJson = object.getJSONObject("periods");
        // The window bounds must be stored before the "coll" loop, because each order is checked
        // against them.
        itemOrder.clubStartWorkTime = getLong(periodJson, "from");
        itemOrder.clubEndWorkTime = getLong(periodJson, "to");

        //解析当前月的每天时间安排
        List<ItemCoachOrderDayStatus> coachOrderDayStatusItems = new ArrayList<>();

        JSONArray countArray = object.getJSONArray("counts");
        for (int i = 0; i < countArray.length(); i++) {
            // Day statuses are kept in array order; no date is read, so a day is identified only
            // by its index in the list.
            ItemCoachOrderDayStatus coachOrderDayStatus = new ItemCoachOrderDayStatus();
            // Any positive isTodoSchedule marks the day as ordered. Only a currentDayCoachStatus
            // of exactly 0 marks it as rest; every other value means not resting.
            JSONObject counts = countArray.getJSONObject(i);
            //判断当前哪几天已有安排订单
            coachOrderDayStatus.isUserOrdered = getInt(counts, "isTodoSchedule") > 0;
            //判断教练当前日期是否已有安排课表
            coachOrderDayStatus.isCoachRest = getInt(counts, "currentDayCoachStatus") == 0;
            coachOrderDayStatusItems.add(coachOrderDayStatus);
        }
        itemOrder.coachOrderDayStatusItems = coachOrderDayStatusItems;

        //解析当前课程的时间安排
        JSONArray collArray = object.getJSONArray("coll");
        List<ItemOrderCoach> listConfirmOrderCoach = new ArrayList<>();
        for (int i = 0; i < collArray.length(); i++) {
            ItemOrderCoach orderCoach = new ItemOrderCoach();
            JSONObject jsonCollObject = collArray.getJSONObject(i);
            orderCoach.orderType = getInt(jsonCollObject, "type");
            orderCoach.recordId = getInt(jsonCollObject, "id");
            orderCoach.coachId = getInt(jsonCollObject, "coachId");
            orderCoach.coachUserId = getInt(jsonCollObject, "coachUserId");
            orderCoach.taskStartTime = getLong(jsonCollObject, "fromTime");
            orderCoach.taskEndTime = getLong(jsonCollObject, "toTime");
            orderCoach.finishStatus = getInt(jsonCollObject, "status");
            orderCoach.orderSchedule = getInt(jsonCollObject, "schedule");
            // "user" is optional. When it is absent, orderCoach.user stays null, so readers of the
            // order must allow for that.
            if (jsonCollObject.has("user")) {
                JSONObject jsonUser = jsonCollObject.getJSONObject("user");
                ItemUser user = new ItemUser();
                user.avatar = getString(jsonUser, "avatar");
                user.name = getString(jsonUser, "nickname");
                user.phone = getString(jsonUser, "phone");
                user.id = getInt(jsonUser, "userId");
                orderCoach.user = user;
            }

            orderCoach.date = getString(jsonCollObject, "date");

            //判断时间安排是否在体育馆的安排之中
            if (checkOrderDateInWorkTime(itemOrder.clubStartWorkTime, itemOrder.clubEndWorkTime, orderCoach.taskStartTime, orderCoach.taskEndTime)) {
                // Orders outside the window are dropped without notice. For example, with a window
                // of 1000–5000, an order at 2000–4000 is kept, but one at 4000–6000 is dropped
                // because its end passes 5000.
                listConfirmOrderCoach.add(orderCoach);
            }

        }
        // Holds only in-window orders, in the same relative order as the "coll" array.
        itemOrder.itemOrderInfo = listConfirmOrderCoach;

        //解析分享信息
        if (object.has("shareInfo")) {
            JSONObject shareInfo = getJSONObject(object, "shareInfo");
            // The flag mirrors whether the key exists; without it the four share strings are left
            // null.
            itemOrder.isHasShareInfo = true;
            itemOrder.shareInfoDesc = getString(shareInfo, "des");
            itemOrder.shareInfoImageUrl = getString(shareInfo, "imgUrl");
            itemOrder.shareInfoUrl = getString(shareInfo, "shareUrl");
            itemOrder.shareInfoTitle = getString(shareInfo, "title");
        } else {
            itemOrder.isHasShareInfo = false;
        }

        return itemOrder;
    }

    /**
     * 判断预约的时间是否在工作时间范围内
     *
     * @param clubStartWorkTime 体育馆安排的开始时间
     * @param clubEndWorkTime   体育馆安排的结束时间
     * @param orderStartTime    订单的开始时间
     * @param orderEndTime      订单的结束时间
     */
    private static boolean checkOrderDateInWorkTime(long clubStartWorkTime, long clubEndWorkTime, long orderStartTime, long orderEndTime) {
        // All four comparisons are inclusive, so an order whose start equals "from" and whose end
        // equals "to" is accepted.
        return (orderStartTime >= clubStartWorkTime) && (orderStartTime <= clubEndWorkTime) && (orderEndTime >= clubStartWorkTime) && (orderEndTime <= clubEndWorkTime);
    }

}
