/*
 * Models one cell of the booking timetable and turns the server's week or day schedule into rows
 * laid out for drawing. parseWeekRow builds one sorted column per day and parseDayRows builds one
 * sorted list, both through parseRow. parseRow clamps each booking to the period window, turns its
 * times into a height and top offset with getHeightByDuration, and picks a display Type with
 * getItemType. copyItem and copyList duplicate rows, and getDurationByHeight turns a height back
 * into a time rounded to five minutes.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.order.activity.ActivitySchedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程表上面预约一节课的基本信息
 */
public class ItemScheduleRow extends JsonParserBase {

    /**
     * The constructor takes the current value and then lowers it by one, so rows made locally get
     * distinct negative ids: -4767, then -4768, and so on. parseRow replaces this with the server
     * id except for rest rows.
     */
    private static int sNewInstanceId = -4767;  //本地新建单元格的临时id，取负数递减

    /**
     * getItemType never returns Insert; a row gets that type only when a caller passes it to
     * copyItem.
     */
    public enum Type {

        Empty,      //空白，可以点击预约
        Rest,       //休息时间
        Confirming, //待确认状态
        Confirmed,  //已预约状态
        Done,       //已上课状态
        Over,       //已过期
        Insert,     //预约中
    }

    public int id;
    public int coachId;
    public int coachUserId;
    public ItemScheduleVipUser student;
    public long startTime;      //开始时间
    public long endTime;        //结束时间
    public int rowHeight;       //这个item的总高度
    public int rowMarginTop;    //这个item的margin top值
    public int isRest;          //是休息时间
    public int isOver;          //是过期时间
    public int isDone;          //是已上课
    public int status;          //预约课程状态：1为待确认，2为已确定

    public Type type;           //单元格状态

    public ItemScheduleCoachCard coachCard; //上课 教练卡相应数目
    public String remark;        //备注信息

    /**
     * Student and coach card start as empty objects rather than null, so rest rows that parseRow
     * returns early still have both.
     */
    public ItemScheduleRow() {
        this.type = Type.Empty;
        this.id = sNewInstanceId--;
        this.student = new ItemScheduleVipUser();
        this.coachCard = new ItemScheduleCoachCard();
    }

    /**
     * 复制一个，type不为null时使用新的type
     */
    public static ItemScheduleRow copyItem(ItemScheduleRow item, Type type) {

        ItemScheduleRow newItem = new ItemScheduleRow();
        newItem.id = item.id;
        newItem.coachId = item.coachId;
        newItem.coachUserId = item.coachUserId;
        // Student and coach card are shared with the source row, not copied, so a change to a
        // field of either object shows in both rows.
        newItem.student = item.student;
        newItem.startTime = item.startTime;
        newItem.endTime = item.endTime;
        newItem.rowHeight = item.rowHeight;
        newItem.rowMarginTop = item.rowMarginTop;
        newItem.isRest = item.isRest;
        newItem.isOver = item.isOver;
        newItem.isDone = item.isDone;
        newItem.status = item.status;
        newItem.remark = item.remark;
        newItem.coachCard = item.coachCard;
        if (type != null) {
            newItem.type = type;
        } else {
            newItem.type = item.type;
        }

        return newItem;
    }


    /**
     * 复制列表
     */
    public static List<ItemScheduleRow> copyList(List<ItemScheduleRow> list) {

        List<ItemScheduleRow> newList = new ArrayList<>();
        for (ItemScheduleRow item : list) {
            newList.add(copyItem(item, null));
        }

        return newList;
    }

    /**
     * 获取课程周表的课程
     */
    public static List<List<ItemScheduleRow>> parseWeekRow(JSONObject jsonData) throws JSONException {
        // Returns one list per element of "coll", each a day column sorted by start time, where
        // the column index counts days after the first.
        List<List<ItemScheduleRow>> listVertical = new ArrayList<>();

        JSONObject periods = getJSONObject(jsonData, "periods");
        long fromSeconds = getLong(periods, "from");
        long toSeconds = getLong(periods, "to");

        //往前推6天，得到第一天的开始和结束时间
        long startTime = fromSeconds * 1000L - 6 * 24 * 3600 * 1000L;
        // Six days is 518400000 ms; each later column adds one day back, so column 6 lands on the
        // given period again.
        long endTime = toSeconds * 1000L - 6 * 24 * 3600 * 1000L;

        JSONArray jsonDays = getJSONArray(jsonData, "coll");
        for (int i = 0; i < jsonDays.length(); i++) {
            List<ItemScheduleRow> list = new ArrayList<>();
            JSONArray jsonArray = jsonDays.getJSONArray(i);

            for (int j = 0; j < jsonArray.length(); j++) {
                ItemScheduleRow item = parseRow(jsonArray.getJSONObject(j), startTime, endTime);

                list.add(item);
            }

            //将列表按开始时间排序
            Collections.sort(list, new Comparator<ItemScheduleRow>() {
                @Override
                public int compare(ItemScheduleRow lhs, ItemScheduleRow rhs) {
                    return lhs.startTime > rhs.startTime ? 1 : -1;
                }
            });

            listVertical.add(list);

            startTime += 24 * 3600 * 1000L;
            endTime += 24 * 3600 * 1000L;
        }

        return listVertical;
    }

    /**
     * 获取某天单元格列表
     */
    public static List<ItemScheduleRow> parseDayRows(JSONObject jsonData) throws JSONException {

        // Unlike the week view, the period is used as it is, without any shift, as the window for
        // the single day.
        JSONObject periods = getJSONObject(jsonData, "periods");
        long startTime = getLong(periods, "from") * 1000L;
        long endTime = getLong(periods, "to") * 1000L;

        List<ItemScheduleRow> list = new ArrayList<>();

        JSONArray jsonArray = getJSONArray(jsonData, "coll");
        for (int i = 0; i < jsonArray.length(); i++) {
            ItemScheduleRow item = parseRow(jsonArray.getJSONObject(i), startTime, endTime);
            list.add(item);
        }

        //将列表按开始时间排序
        Collections.sort(list, new Comparator<ItemScheduleRow>() {
            @Override
            public int compare(ItemScheduleRow lhs, ItemScheduleRow rhs) {
                return lhs.startTime > rhs.startTime ? 1 : -1;
            }
        });

        return list;
    }

    /**
     * 将列表元素转换成课程类
     *
     * @param jsonData  JSONObject
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public static ItemScheduleRow parseRow(JSONObject jsonData, long startTime, long endTime) throws JSONException {
        ItemScheduleRow item = new ItemScheduleRow();
        item.startTime = getLong(jsonData, "fromTime") * 1000L;
        item.endTime = getLong(jsonData, "toTime") * 1000L;
        // The flags come from differently named keys: isRest from "type", isDone from "status" and
        // status from "schedule". getItemType compares them with 1 or 2.
        item.isRest = getInt(jsonData, "type");
        item.isOver = getInt(jsonData, "isOver");
        item.isDone = getInt(jsonData, "status");
        item.status = getInt(jsonData, "schedule");

        //开始时间不早于表格的开始时间
        if (item.startTime < startTime) {
            item.startTime = startTime;
        }
        //避免结束时间超过了表格的大小
        if (item.endTime > endTime) {
            item.endTime = endTime;
        }

        item.rowHeight = getHeightByDuration(item.startTime, item.endTime);
        // The top offset is measured from the window start, not from the previous row.
        item.rowMarginTop = getHeightByDuration(startTime, item.startTime);
        item.type = getItemType(item);

        // Rest rows skip the id, coach, student, card, remark and tags, and keep the constructor's
        // defaults.
        if (item.type == Type.Rest) {
            return item;
        }

        item.id = getInt(jsonData, "id");
        item.coachId = getInt(jsonData, "coachId");
        item.coachUserId = getInt(jsonData, "coachUserId");
        item.student = ItemScheduleVipUser.parseItem(getJSONObject(jsonData, "user"), false);
        item.coachCard = ItemScheduleCoachCard.parseSingle(getJSONObject(jsonData, "perTrainerCard"));
        item.remark = getStringNoneNull(jsonData, "remark");
        // The tags that parseItem read from the "user" object are replaced by the row's own "tags"
        // array.
        item.student.tags = new ArrayList<>();

        JSONArray jsonArray = getJSONArray(jsonData, "tags");
        for (int i = 0; i < jsonArray.length(); i++) {
            String tag = jsonArray.getString(i);
            item.student.tags.add(tag);
        }

        return item;
    }

    /**
     * 根据时长按每小时的行高计算高度
     */
    public static int getHeightByDuration(long startTime, long endTime) {
        // Multiplying before dividing keeps spans shorter than an hour from truncating to zero: a
        // 30-minute span (1800000 ms) gives half the hourly height.
        return (int) (ActivitySchedule.HEIGHT_ROW_ONE_HOUR * (endTime - startTime) / 3600000L);
    }

    /**
     * 根据高度计算时长，按5分钟取整
     */
    public static long getDurationByHeight(int height) {
        // Rounding example: 7 minutes (420000 ms) leaves 120000, which is not above 150000, so it
        // drops to 5 minutes. 8 minutes leaves 180000 and rises to 10 minutes. A remainder of
        // exactly 2.5 minutes rounds down.
        double duration = (double) height * 3600.0 * 1000.0 / ActivitySchedule.HEIGHT_ROW_ONE_HOUR;

        //以5分钟取最接近的时间
        long fiveMinutes = 300 * 1000L;
        double rest = duration % fiveMinutes;
        if (rest > (fiveMinutes / 2)) {  //大于2分钟半就向上取
            duration += (fiveMinutes - rest);
        } else {  //小于2分半就向下取
            duration -= rest;
        }

        return (long) (duration);
    }

    /**
     * The checks run in a fixed priority, so a row that is both over and confirmed (isOver 1,
     * status 2) is Over, and a row that matches none is Empty.
     */
    public static Type getItemType(ItemScheduleRow item) {
        if (item.isRest == 1) {
            return Type.Rest;
        } else if (item.isOver == 1) {
            return Type.Over;
        } else if (item.isDone == 1) {
            return Type.Done;
        } else if (item.status == 1) {
            return Type.Confirming;
        } else if (item.status == 2) {
            return Type.Confirmed;
        }

        return Type.Empty;
    }
}
