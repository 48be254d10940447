/*
 * Expands one coach's booking list into a flat list of half-hour timeline cells between the club's
 * opening and closing times, with times in seconds and cells 1800 seconds wide. parseList adds
 * grey cells before the first booking, sets each booking's itemType and fills the gaps between
 * consecutive bookings with grey cells. It then pads the list up to closing time. Gap filling
 * relies on itemOrderInfo being sorted by start time; a reversed or overlapping pair gives a
 * negative count and adds nothing.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemOrderCoach implements Serializable {

    public long taskStartTime;
    public long taskEndTime;
    public String date;
    public int coachId;
    public int coachUserId;
    public int orderSchedule; //预约状态:0:无;1:已预约;2:已上课;3:取消预约
    public int recordId;
    public int orderType;
    public int finishStatus;
    public ItemUser user;
    /**
     * parseList also sets 3 for the current user's booked private lesson, 4 for one in progress,
     * and 5 for other users' bookings or a finished lesson.
     */
    public int itemType;//0:灰色区域;1:可预约区域;2:不可预约区域

    /**
     * Equals itemType 0, the grey empty cell.
     */
    private static final int TYPE_ITEM_VIEW_EMPTY_HALF = 0;

    public static List<ItemOrderCoach> parseList(ItemCoachOrder item) {
        List<ItemOrderCoach> list = new ArrayList<>();

        /**
         * 填入头部全区域
         */
        long startWorkTime = item.clubStartWorkTime;
        long endWorkTime = item.clubEndWorkTime;
        List<ItemOrderCoach> orderList = item.itemOrderInfo;

        if (orderList != null && orderList.size() > 0) {
            // Counts whole half-hours before the first booking, truncated; e.g. a first booking
            // 5400 seconds after opening adds cells at opening, +1800 and +3600.
            int count = (int)((orderList.get(0).taskStartTime - startWorkTime) / 1800);

            for (int i = 0; i < count; i++) {
                ItemOrderCoach coach = new ItemOrderCoach();
                long perHalfHourStartTime = startWorkTime + 1800 * i;
                coach.taskStartTime = perHalfHourStartTime;
                coach.taskEndTime = coach.taskStartTime + 1800;
                coach.itemType = TYPE_ITEM_VIEW_EMPTY_HALF;
                list.add(coach);
            }
        } else {
            // With no bookings the whole day is covered; a 7200-second span gives count 4 and five
            // cells, the last one starting at closing time.
            int count = (int)((endWorkTime - startWorkTime) / 1800);

            for (int i = 0; i < count + 1; i++) {
                ItemOrderCoach coach = new ItemOrderCoach();
                long perHalfHourStartTime = startWorkTime + 1800 * i;
                coach.taskStartTime = perHalfHourStartTime;
                coach.taskEndTime = coach.taskStartTime + 1800;
                coach.itemType = TYPE_ITEM_VIEW_EMPTY_HALF;
                list.add(coach);
            }
        }

        //中间区域数据填入
        //1.普通无课程灰色区域
        for (int i = 0; orderList != null && i < orderList.size(); i++) {
            ItemOrderCoach coach = orderList.get(i);
            //开始时间
            long startTime = coach.taskStartTime;
            //结束时间
            long endTime = coach.taskEndTime;
            //约课类型
            int orderType = coach.orderType;
            int orderSchedule = coach.orderSchedule;
            int finishStatus = coach.finishStatus;

            // orderType 2 is a user booking a coach and needs user set when orderSchedule is 1 or
            // 2. In orderType 1, a slot exactly 1800 seconds long becomes type 1 and any other
            // length type 2. Other orderType values keep their existing itemType.
            if (orderType == 2) {
                //用户预约教练
                if (orderSchedule == 1 && coach.user.id == SPUtils.getInstance().getCurrentUserId()) {
                    //自己的私教课预约
                    coach.itemType = 3;
                } else if (orderSchedule == 2 && coach.user.id == SPUtils.getInstance().getCurrentUserId()){
                    //自己的私教上课中
                    coach.itemType = 4;

                    if (finishStatus == 1) {
                        coach.itemType = 5;//私教课其它状态
                    }
                } else {
                    //其它用户私教预约
                    coach.itemType = 5;
                }
            } else if (orderType == 1){
                //教练反约
                if (endTime - startTime == 1800) {
                    //半小时
                    coach.itemType = 1;
                } else {
                    coach.itemType = 2;
                }
            }
            // The input booking object itself is added, so its itemType change also shows in the
            // caller's itemOrderInfo.
            list.add(coach);

            //2.教练空闲时间区域灰色
            if (i + 1 < orderList.size()) {
                ItemOrderCoach nextCoach = orderList.get(i + 1);
                //开始时间
                long nextStartTime = nextCoach.taskStartTime;

                //根据结束时间和下一个开始时间之间的差值需要添加count个半小时数
                int count = (int)((nextStartTime - endTime) / 1800);

                // A gap that is not a multiple of 1800 loses its remainder; e.g. 2700 seconds adds
                // one cell and leaves 900 seconds uncovered.
                for (int j = 0; j < count; j++) {
                    ItemOrderCoach coach1 = new ItemOrderCoach();
                    long perHalfHourStartTime = endTime + 1800 * j;
                    coach1.taskStartTime = perHalfHourStartTime;
                    coach1.taskEndTime = coach1.taskStartTime + 1800;
                    coach1.itemType = TYPE_ITEM_VIEW_EMPTY_HALF;
                    list.add(coach1);
                }
            }
        }

        //底部全区域数据填入
        if (orderList != null && orderList.size() > 0) {
            ItemOrderCoach lastCoachItem = orderList.get(orderList.size() - 1);
            long maxEndTime = lastCoachItem.taskEndTime;

            //根据上课结束时间和工作结束时间之间的差值需要添加count个半小时数
            int count = (int)((endWorkTime - maxEndTime) / 1800);

            // count + 1 cells run from the last booking's end, so the last cell starts at closing
            // time; e.g. 3600 seconds before closing gives three cells.
            for (int i = 0; i < count + 1; i++) {
                ItemOrderCoach coach = new ItemOrderCoach();
                long perHalfHourStartTime = maxEndTime + 1800 * i;
                coach.taskStartTime = perHalfHourStartTime;
                coach.taskEndTime = coach.taskStartTime + 1800;
                coach.itemType = TYPE_ITEM_VIEW_EMPTY_HALF;
                list.add(coach);
            }
        }
        return list;
    }
}
