/*
 * Date and time helpers that format millisecond timestamps with patterns, parse strings back into
 * a Date or epoch millis, measure calendar-based gaps in days, hours and minutes, turn weekdays
 * and months into string resources, and find where a day or week starts. The offset methods build
 * on each other: minutes uses hours, and hours uses days. Weekday lookups go through
 * getWeekOfDate, which numbers days Monday=1 to Sunday=7. Each method creates its own Calendar or
 * SimpleDateFormat, so calls share no formatter, and all of them work in the device's default time
 * zone.
 */
package cn.privatra.app.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import cn.privatra.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Ordered Sunday first, so index 0 to 6 lines up with Calendar.DAY_OF_WEEK minus 1.
     */
    public static final int[] week = {R.string.time_week_sunday, R.string.time_week_monday, R.string.time_week_tuesday, R.string.time_week_wednesday, R.string.time_week_thursday, R.string.time_week_friday, R.string.time_week_saturday};

    /**
     * 时间段转成str
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(long lMilliSec, String formatStr) {
        Date date = new Date(lMilliSec);
        // The one-argument constructor uses the default locale for month and day names.
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        return sdf.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static Date dateStringToDate(String dateString, String formatStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        try {
            return sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure returns the current time rather than null, so callers cannot tell
            // bad input apart from "now".
            return new Date();
        }
    }

    public static long getTimeByFormatString(String dateString, String formatStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.getDefault());
        try {
            return sdf.parse(dateString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure yields 0, the epoch, not an exception.
            return 0;
        }
    }

    /**
     * Returns the calendar-day difference, first minus second. It compares DAY_OF_YEAR and
     * corrects by one year's length when the years differ.
     */
    public static int getOffsetDay(long firstTime, long secondTime) {
        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTimeInMillis(firstTime);

        Calendar secondCalendar = Calendar.getInstance();
        secondCalendar.setTimeInMillis(secondTime);

        int y = firstCalendar.get(Calendar.YEAR) - secondCalendar.get(Calendar.YEAR);
        int d = firstCalendar.get(Calendar.DAY_OF_YEAR) - secondCalendar.get(Calendar.DAY_OF_YEAR);
        if (y > 0) {
            // Example: first is day 2 of 2024 and second is day 364 of 2023, so d = -362, plus 365
            // days in 2023, which gives 3.
            d += secondCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        } else if (y < 0) {
            // This mirrors the case above: first on day 364 of 2023 and second on day 2 of 2024
            // gives 362 - 365 = -3.
            d -= firstCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        return d;
    }

    public static int getOffsetHour(long firstTime, long secondTime) {
        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTimeInMillis(firstTime);

        Calendar secondCalendar = Calendar.getInstance();
        secondCalendar.setTimeInMillis(secondTime);

        int d = getOffsetDay(firstTime, secondTime);
        int h = firstCalendar.get(Calendar.HOUR_OF_DAY) - secondCalendar.get(Calendar.HOUR_OF_DAY);
        // Hours are counted across calendar days. For 01:00 on the day after a 23:00 start, d = 1
        // and h = 1 - 23 + 24 = 2.
        h += 24 * d;
        return h;
    }

    public static int getOffsetMinutes(long firstTime, long secondTime) {
        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTimeInMillis(firstTime);

        Calendar secondCalendar = Calendar.getInstance();
        secondCalendar.setTimeInMillis(secondTime);

        int h = getOffsetHour(firstTime, secondTime);
        int m = firstCalendar.get(Calendar.MINUTE) - secondCalendar.get(Calendar.MINUTE);
        // For 10:05 against 09:55 on the same day, h = 1 and m = 5 - 55 + 60 = 10.
        m += h * 60;
        return m;
    }

    public static String getFormatTimeDate(long milliSecond, String format) {
        if (TextUtils.isEmpty(format)) {
            // A null or empty pattern falls back to a date-only format.
            format = "yyyy-MM-dd";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(new Date(milliSecond));
    }

    public static long stingIntoTimestamp(String timeString) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // This stays 0 if parsing fails, so bad input returns the epoch.
        long timestamp = 0;
        try {
            Date d = formatter.parse(timeString);
            timestamp = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    private static int getWeekOfDate(long time) {
        // This converts Calendar's Sunday=1 to Saturday=7 into Monday=1 to Sunday=7. Sunday gives
        // 1 - 1 = 0, which maps to 7. Wednesday gives 4 - 1 = 3, which maps to 3.
        int[] weekDays = {7, 1, 2, 3, 4, 5, 6};
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return weekDays[w];
    }

    /**
     * Slot 0 is never read, because getWeekOfDate returns only 1 to 7, and that keeps Monday at
     * index 1.
     */
    private static int[] WEEK_DAY_RES = {0, R.string.time_week_monday,
            R.string.time_week_tuesday, R.string.time_week_wednesday,
            R.string.time_week_thursday, R.string.time_week_friday,
            R.string.time_week_saturday, R.string.time_week_sunday};

    /**
     * Same Monday-first layout as WEEK_DAY_RES, but it points at the second set of weekday
     * strings.
     */
    private static int[] WEEK_DAY_RES2 = {0, R.string.time_week_monday2,
            R.string.time_week_tuesday2, R.string.time_week_wednesday2,
            R.string.time_week_thursday2, R.string.time_week_friday2,
            R.string.time_week_saturday2, R.string.time_week_sunday2};

    public static String getWeek(Context context, long time) {
        int w = getWeekOfDate(time);
        return context.getString(WEEK_DAY_RES[w]);
    }

    public static String getWeek2(Context context, long time) {
        int w = getWeekOfDate(time);
        return context.getString(WEEK_DAY_RES2[w]);
    }

    /**
     * 返回昨天的日期
     */
    public static String getYesterdayDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so on the first of a month this
        // yields the last day of the month before.
        calendar.add(Calendar.DATE, -1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
    }


    /**
     * 返回今天的日期
     */
    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public static int daysFromToday(long time) {
        long days = 0;
        try {
            SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Formatting to a date-only string and parsing it back truncates both values to local
            // midnight, so only the calendar date counts.
            Date today = st.parse(st.format(new Date()));
            Date that = st.parse(st.format(new Date(time)));
            days = that.getTime() - today.getTime();
            // Example: a time of tomorrow at 15:00 becomes tomorrow at 00:00, a gap of 86,400,000
            // ms, which is 1. Past dates give negative values. A parse failure leaves 0.
            days = days / 1000 / 60 / 60 / 24;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (int) days;
    }

    public static long getCurrentWeekStartTime() {
        return getWeekStartTime(System.currentTimeMillis());
    }

    public static long getWeekStartTime(long timeStamp) {
        // Weeks start on Monday. For a Wednesday, getWeekOfDate returns 3, so two 24-hour days are
        // subtracted from that day's midnight.
        return getDayStartTimeMillis(timeStamp) - (getWeekOfDate(timeStamp) - 1) * 24L * 3600L * 1000L;
    }

    /**
     * 获取今日开始时间
     */
    public static long getTodayStartTimeMillis() {
        // This gives the same result as getDayStartTimeMillis with the current time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 获取指定时间的日期开始时间
     */
    public static long getDayStartTimeMillis(long timeStamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeStamp);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long formatTime(long time) {
        // Values below 10,000,000,000 are taken as seconds and scaled to millis, so 1,700,000,000
        // becomes 1,700,000,000,000. Larger values are already treated as millis.
        if (time < 10000000000L) {
            return time * 1000;
        } else {
            return time;
        }
    }

    /**
     * Expects a 1-based month, where 1 means time_month1. Calendar.MONTH is 0-based, so its value
     * must be incremented first. Any value outside 1 to 12 falls back to time_month1.
     */
    public static int getMonthStringRes(int month) {
        int resId;
        switch (month) {
            case 1:
                resId = R.string.time_month1;
                break;
            case 2:
                resId = R.string.time_month2;
                break;
            case 3:
                resId = R.string.time_month3;
                break;
            case 4:
                resId = R.string.time_month4;
                break;
            case 5:
                resId = R.string.time_month5;
                break;
            case 6:
                resId = R.string.time_month6;
                break;
            case 7:
                resId = R.string.time_month7;
                break;
            case 8:
                resId = R.string.time_month8;
                break;
            case 9:
                resId = R.string.time_month9;
                break;
            case 10:
                resId = R.string.time_month10;
                break;
            case 11:
                resId = R.string.time_month11;
                break;
            case 12:
                resId = R.string.time_month12;
                break;
            default:
                resId = R.string.time_month1;
        }
        return resId;
    }
}
