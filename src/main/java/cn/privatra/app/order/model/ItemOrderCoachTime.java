/*
 * Builds the time-axis labels for a club's working day from clubStartWorkTime and clubEndWorkTime,
 * both in seconds and formatted as HH:mm. Type 1 entries mark whole-hour positions. Type 0 entries
 * mark a half-hour edge and hold the opening or closing label in timeExtra. The branch taken
 * depends on whether each end is a multiple of 3600 seconds.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemOrderCoachTime {
    public String time;
    //开始时间额外
    public String timeExtra;
    public int timeType;

    public static List<ItemOrderCoachTime> parseList(ItemCoachOrder order) {
        List<ItemOrderCoachTime> list = new ArrayList<>();
        long clubStartTime = order.clubStartWorkTime;
        long clubEndTime = order.clubEndWorkTime;
        String nextHoursStartTime = DateUtils.formatDate(clubStartTime * 1000L, "HH:mm");
        String endTime = DateUtils.formatDate(clubEndTime * 1000L, "HH:mm");
        long totalSeconds = (clubEndTime - clubStartTime);

        // A span under 1800 seconds gives one type 0 entry with the closing time as time and the
        // opening time as timeExtra.
        int totalCount = (int)totalSeconds / 1800;

        if (totalCount == 0) {
            ItemOrderCoachTime time = new ItemOrderCoachTime();
            time.timeType = 0;
            time.time = endTime;
            time.timeExtra = nextHoursStartTime;
            list.add(time);
            return list;
        }

        // Remainders of the epoch-second values, so zero means a multiple of 3600 seconds.
        long sTime = clubStartTime % 3600;
        long eTime = clubEndTime % 3600;

        if (sTime == 0 && eTime == 0) {
            // Both ends on the hour: one type 1 label per hour with both ends included; e.g. a
            // 10800-second span gives four labels.
            int firstHourCount = (int)(totalSeconds / 3600);
            for (int i = 0; i < firstHourCount + 1; i++) {
                ItemOrderCoachTime time = new ItemOrderCoachTime();
                time.timeType = 1;
                long perHalfHour = clubStartTime + i * 3600;
                time.time = DateUtils.formatDate(perHalfHour * 1000L, "HH:mm");
                list.add(time);
            }
        } else if (sTime != 0 && eTime == 0) {
            // Labels start 1800 seconds after opening; e.g. a 9000-second span gives
            // firstHourCount 2 and labels at start+1800, +5400 and +9000, the first one type 0.
            int firstHourCount = (int)((totalSeconds - 1800) / 3600);
            list.clear();

            ItemOrderCoachTime timeTemplate = new ItemOrderCoachTime();
            timeTemplate.timeType = 0;
            timeTemplate.timeExtra = nextHoursStartTime;
            for (int i = 0; i < firstHourCount + 1; i++) {
                long param = 1800 + clubStartTime + i * 3600;
                long perHalfHour = param * 1000;
                String currTimeStart = DateUtils.formatDate(perHalfHour, "HH:mm");
                if (i == 0) {
                    timeTemplate.time = currTimeStart;
                    list.add(timeTemplate);
                } else {
                    ItemOrderCoachTime time = new ItemOrderCoachTime();
                    time.timeType = 1;
                    time.time = currTimeStart;
                    list.add(time);
                }
            }
        } else if (sTime == 0 && eTime != 0) {
            int firstHourCount = (int)((totalSeconds - 1800) / 3600);

            list.clear();
            String sendTime = "";
            for (int i = 0; i < firstHourCount + 1; i++) {
                long param = clubStartTime + i * 3600;
                long perHalfHour = param * 1000;
                // The last position is kept for the closing type 0 entry; e.g. a 9000-second span
                // gives type 1 at start and start+3600, then type 0 at start+7200.
                if (i == firstHourCount) {
                    sendTime = DateUtils.formatDate(perHalfHour, "HH:mm");
                } else {
                    ItemOrderCoachTime time = new ItemOrderCoachTime();
                    time.timeType = 1;
                    time.time = DateUtils.formatDate(perHalfHour, "HH:mm");
                    list.add(time);
                }
            }
            ItemOrderCoachTime timeHalf = new ItemOrderCoachTime();
            timeHalf.timeType = 0;
            timeHalf.time = sendTime;
            timeHalf.timeExtra = endTime;
            list.add(timeHalf);
        } else if (sTime != 0 && eTime != 0) {
            // Both ends off the hour: a 10800-second span gives firstHourCount 2 and positions
            // start+1800 (type 0), +5400 (type 1) and +9000 (closing type 0).
            int firstHourCount = (int)((totalSeconds - 3600) / 3600);
            String sendTime = "";
            ItemOrderCoachTime sTimeItem = new ItemOrderCoachTime();
            sTimeItem.timeType = 0;
            sTimeItem.timeExtra = nextHoursStartTime;

            list.clear();
            for (int i = 0; i < firstHourCount + 1; i++) {
                long param = 1800 + clubStartTime + i * 3600;
                long perHalfHour = param * 1000;
                if (i == 0) {
                    sTimeItem.time = DateUtils.formatDate(perHalfHour, "HH:mm");
                    list.add(sTimeItem);
                } else if (i == firstHourCount) {
                    sendTime = DateUtils.formatDate(perHalfHour, "HH:mm");
                } else {
                    ItemOrderCoachTime time = new ItemOrderCoachTime();
                    time.timeType = 1;
                    String perHourTime = DateUtils.formatDate(perHalfHour, "HH:mm");
                    time.time = perHourTime;
                    list.add(time);
                }
            }
            ItemOrderCoachTime endTimeHalf = new ItemOrderCoachTime();
            endTimeHalf.timeType = 0;
            endTimeHalf.timeExtra = endTime;
            endTimeHalf.time = sendTime;
            list.add(endTimeHalf);
        }

        return list;
    }
}
