/*
 * Models a push message and turns a tap on it into navigation. parse reads the four top-level
 * fields from one JSON object, and parseList repeats that for each entry of a list array.
 * handlePushMessage switches on type and opens the matching screen, taking ids from data. Types it
 * does not handle are passed, together with their data, to GlobalNotifyTools.
 */
package cn.privatra.app.common.model;

import android.content.Context;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.GlobalNotifyTools;
import cn.privatra.app.club.activity.ActivityPointRecord;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.crm.activity.ActivityMembershipLocation;
import cn.privatra.app.gym.activity.ActivityGymOrderDetail;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.im.activity.ActivityIM;
import cn.privatra.app.moments.activity.ActivityMomentDetail;
import cn.privatra.app.moments.activity.ActivityMomentsLikedList;
import cn.privatra.app.order.activity.ActivitySchedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息（信鸽透传消息、通知列表项、轮询得到的消息）<br/>
 * {"type":"...", "title":"...", "message":"...", "data":{...}}，type 决定 data 的内容和点击后的去向
 */
public class ItemPushMessageBase extends JsonParserBase {
    public String type;
    public String title;
    public String message;
    /**
     * 缺失时为空的 JSONObject
     */
    public JSONObject data;

    /**
     * The keys are exactly type, title, message and data; the title is later used as the page
     * title for custom messages.
     */
    public static ItemPushMessageBase parse(JSONObject jsonObj) throws JSONException {
        ItemPushMessageBase item = new ItemPushMessageBase();
        item.type = getString(jsonObj, "type");
        item.title = getString(jsonObj, "title");
        item.message = getString(jsonObj, "message");
        item.data = getJSONObject(jsonObj, "data");
        return item;
    }

    /**
     * 解析 data 中 "list" 数组里的多条消息
     */
    public static List<ItemPushMessageBase> parseList(JSONObject jsonObj) throws JSONException {
        List<ItemPushMessageBase> list = new ArrayList<>();
        JSONArray array = getJSONArray(jsonObj, "list");
        // Items keep array order; example: {"list":[{...},{...}]} gives a two-item list.
        for (int i = 0; i < array.length(); i++) {
            list.add(parse(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * 处理（点击）一条推送消息：按 type 打开对应页面；其余 type（如 alert、toast）交给 GlobalNotifyTools。
     * 缺少 type 时不做处理。
     */
    public static void handlePushMessage(Context context, ItemPushMessageBase item) throws JSONException {
        if (item == null || item.type == null) {
            return;
        }
        // A null data becomes an empty object, so every branch below, including the default, reads
        // from a non-null object.
        JSONObject data = item.data == null ? new JSONObject() : item.data;
        // Matching is exact and case-sensitive: IMMessage and IMMessages are separate cases, and
        // any other spelling falls to default.
        switch (item.type) {
            case "someUp": // 课圈被点赞
                ActivityMomentsLikedList.redirectToActivity(context, getInt(data, "unReadCount"));
                break;
            case "circleComment": // 课圈被评论
                ActivityMomentDetail.redirectToActivity(context, getInt(data, "clubId"), getInt(data, "circleId"), true);
                break;
            case "CoachTimeTableModels": // 教练课程表变动
                ActivitySchedule.redirectToActivity(context);
                break;
            case "clubVipUserGetPoints": // 获得积分
                ActivityPointRecord.redirectToActivity(context);
                break;
            case "membershipLocation": // 会籍位置共享（常驻通知）
                ActivityMembershipLocation.redirectToActivity(context);
                break;
            case "courtOrderDetail": // 场馆订单
                ActivityGymOrderDetail.redirectToActivity(context, getString(data, "orderId"), getInt(data, "clubId"));
                break;
            case "custom": // 网页
                ActivityWeb.redirectToActivity(context, getString(data, "url"), item.title);
                break;
            case "IMMessage": // 一位聊天对象的新消息（IMNotifier）：打开与他的聊天
                // The sender is read as a long, unlike the int club and circle ids used above.
                ActivityIM.redirectToActivity(context, getLong(data, "sender"));
                break;
            case "IMMessages": // 多位聊天对象的新消息（IMNotifier）：回到首页的消息页
                // This branch does not use context; it works on the activity container instead.
                ActivitiesContainer.getInstance().finishAllActivitiesUntilHome(ActivityHome.PAGE_MESSAGE);
                break;
            default:
                // Unknown types are not dropped: the raw type and the non-null data are handed on.
                GlobalNotifyTools.handleNotifyData(item.type, data);
                break;
        }
    }
}
