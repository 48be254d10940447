/*
 * Builds the lists of start times, 1800 seconds apart, offered when picking a course time.
 * parseTimeData covers the span from the first item's start to the second-to-last item's end. When
 * the selected day is today, it drops slots whose start is already past, using
 * isCurrentTimeMoreThanCourseStartTime, and records where the caller's chosen slot lands in what
 * remains. parseTodayTimeData lists slots between two given bounds and preselects one in the
 * current hour. Times arrive in seconds and are multiplied by 1000 before going to DateUtils.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.common.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 可以预约的时间
 */
public class ItemCoachOrderTimeSchedule implements Serializable {
    /**
     * 选中的时间
     */
    public int selectedPosition;

    /**
     * 课程时间
     */
    public List<ItemOrderCoach> orderInfoItems;

    /**
     * 课程时间段文字
     */
    public List<String> enableOrderTimeStrList;

    /**
     * 课程时间戳
     */
    public long selectedDate;

    /**
     * Needs at least two items and a curPosition inside the list. The end bound comes from index
     * size()-2, so the last item never sets it.
     */
    public static ItemCoachOrderTimeSchedule parseTimeData(int curPosition, List<ItemOrderCoach> orderInfoItems, long selectedDate) {
        long dayStartTimeSeconds = orderInfoItems.get(0).taskStartTime;
        long dayEndTimeSeconds = orderInfoItems.get(orderInfoItems.size() - 2).taskEndTime;
        int gapSeconds = 1800;
        // Example: start 36000 and end 43200 give 7200 / 1800 = 4 slots, at 36000, 37800, 39600
        // and 41400. The end itself is never a slot, and any remainder under 1800 is lost to
        // integer division.
        int timeCount = (int) (dayEndTimeSeconds - dayStartTimeSeconds) / gapSeconds;
        long coachOrderAdapterPositionByTime = orderInfoItems.get(curPosition).taskStartTime;

        ItemCoachOrderTimeSchedule itemCoachOrderTimeSchedule = new ItemCoachOrderTimeSchedule();
        List<String> orderTimeStrList = new ArrayList<>();
        List<ItemOrderCoach> enableOrderTimeList = new ArrayList<>();

        int invalidTimeCount = 0;
        int selectTodayPosition = 0;
        for (int i = 0; i < timeCount; i++) {
            ItemOrderCoach itemOrderCoach = new ItemOrderCoach();
            long timeSlot = i * gapSeconds + dayStartTimeSeconds;
            if (isCurrentTimeMoreThanCourseStartTime(timeSlot, selectedDate)) {
                invalidTimeCount++;
                continue;
            } else {
                // The index is shifted down by the slots skipped so far. If the first two slots
                // are past and the chosen slot is i = 3, the position becomes 1. If the chosen
                // slot is off the grid or already past, the position stays 0.
                if (timeSlot == coachOrderAdapterPositionByTime) {
                    //减去已经过去的时间段
                    selectTodayPosition = i - invalidTimeCount;
                }
                itemOrderCoach.taskStartTime = timeSlot;
                enableOrderTimeList.add(itemOrderCoach);
                orderTimeStrList.add(DateUtils.formatDate(timeSlot * 1000, "HH:mm"));
            }
        }

        itemCoachOrderTimeSchedule.selectedPosition = selectTodayPosition;
        itemCoachOrderTimeSchedule.orderInfoItems = enableOrderTimeList;
        itemCoachOrderTimeSchedule.enableOrderTimeStrList = orderTimeStrList;
        // Stores the chosen item's start time in seconds, not the selectedDate argument.
        itemCoachOrderTimeSchedule.selectedDate = coachOrderAdapterPositionByTime;

        return itemCoachOrderTimeSchedule;
    }

    /**
     * 判断当前时间是否已经大于课程的时间
     */
    public static boolean isCurrentTimeMoreThanCourseStartTime(long startDateTime, long selectedDate) {
        // Both values are converted to milliseconds. Only when the selected day starts exactly at
        // today's start can a slot count as past; for any other day, including earlier ones, the
        // result is false.
        startDateTime = startDateTime * 1000;
        selectedDate = DateUtils.getDayStartTimeMillis(selectedDate * 1000);
        long currentDay = DateUtils.getTodayStartTimeMillis();
        if (selectedDate == currentDay) {
            long currentTime = System.currentTimeMillis();
            return currentTime > startDateTime;
        } else {
            return false;
        }
    }

    /**
     * Bounds are in seconds. orderInfoItems is not set here, so it stays null in the result.
     */
    public static ItemCoachOrderTimeSchedule parseTodayTimeData(long dayStartTime, long dayEndTime) {
        ItemCoachOrderTimeSchedule itemOrderTimeDataFromToday = new ItemCoachOrderTimeSchedule();
        List<String> todayTimeSchedule = new ArrayList<>();

        int gapTime = 1800;
        int todayTimeCount = (int) (dayEndTime - dayStartTime) / gapTime;
        long selectPositionOrderTime = 0;
        int selectTodayPosition = 0;
        int selectedPosition = 0;
        for (int i = 0; i < todayTimeCount; i++) {
            long timeSlot = dayStartTime + i * gapTime;
            long timeSlotMills = timeSlot * 1000;
            // Only the hour is compared, so every slot in the current hour matches and the last
            // one wins. At 14:10, for instance, 14:30 is selected over 14:00. If no slot is in the
            // current hour, the position is 0 and the selected time is 0.
            if (DateUtils.formatDate(timeSlotMills, "HH").equals(DateUtils.formatDate(System.currentTimeMillis(), "HH"))) {
                selectTodayPosition = i;
                selectPositionOrderTime = timeSlot;
            }
            todayTimeSchedule.add(DateUtils.formatDate(timeSlotMills, "HH:mm"));
        }

        // When the range is shorter than 1800 seconds, the list holds just the two bound times,
        // and the start bound is selected at position 0.
        if (todayTimeCount == 0) {
            todayTimeSchedule.add(DateUtils.formatDate(dayStartTime * 1000, "HH:mm"));
            todayTimeSchedule.add(DateUtils.formatDate(dayEndTime * 1000, "HH:mm"));
            selectPositionOrderTime = dayStartTime;
        } else {
            selectedPosition = selectTodayPosition;
        }

        itemOrderTimeDataFromToday.enableOrderTimeStrList = todayTimeSchedule;
        itemOrderTimeDataFromToday.selectedPosition = selectedPosition;
        itemOrderTimeDataFromToday.selectedDate = selectPositionOrderTime;

        return itemOrderTimeDataFromToday;
    }
}
