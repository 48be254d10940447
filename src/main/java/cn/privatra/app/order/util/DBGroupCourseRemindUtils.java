/*
 * Keeps a local SQLite table of booked course reminders and does every read and write by posting a
 * Runnable to one Handler, so the work runs in posting order on the thread whose looper that
 * Handler is bound to. Each public method opens the database through getDatabase, which creates
 * the table if it is found missing, and closes it through DBHelper when done. Normal-course rows
 * are pushed forward by whole weeks once their start has passed, while group-course rows are set
 * to today's midnight after a reminder fires. Queries hand their results back through
 * OnScheduleTableOrderedCourseListener.
 */
package cn.privatra.app.order.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;

import cn.privatra.app.common.db.DBHelper;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.order.model.ItemGroupCourse;

import java.util.ArrayList;
import java.util.List;

public class DBGroupCourseRemindUtils {

    /**
     * Created by the first getInstance call, so that call's thread is the one whose looper
     * mHandler binds to.
     */
    private static DBGroupCourseRemindUtils sInstance;
    /**
     * The no-argument constructor takes the Looper of the thread that builds it; every Runnable
     * posted below runs there, one after another.
     */
    private Handler mHandler = new Handler();
    private static final String TABLE_ORDER_COURSE = "group_course_order_remind";
    /**
     * 表是否已确认存在
     */
    private boolean mIsExist = false;

    private DBGroupCourseRemindUtils() {
    }

    public static DBGroupCourseRemindUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DBGroupCourseRemindUtils();
        }
        return sInstance;
    }

    /**
     * 创建课程课程提醒表
     */
    public static final String SQL_CREATE_TABLE = " create table if not exists " +
            TABLE_ORDER_COURSE + " ( "
            + "id" + " Integer ,  "
            + "courseTitle" + " text , "
            + "courseCoachName" + " text ,  "
            + "courseStartTime" + " Integer , "
            + "courseEndTime" + " Integer , "
            + "courseDayTime" + " Integer , "
            + "courseType" + " text , "
            + "courseId" + " text, "
            + "PRIMARY KEY (id) "
            + ") ";

    /**
     * 查询表是否已存在
     *
     * @param db
     * @return
     */
    private boolean isTableExists(final SQLiteDatabase db) {
        // Counts sqlite_master entries of type table with this name; a count above zero means the
        // table exists, and an empty cursor is treated as absent.
        final String sql = "SELECT COUNT(*) FROM "
                + "sqlite_master WHERE type = ? AND name = ?";
        final Cursor cursor = db.rawQuery(sql, new String[]{"table", TABLE_ORDER_COURSE});

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * 从数据库中获取SQLiteDatabase
     *
     * @param write
     * @return SQLiteDatabase
     */
    private SQLiteDatabase getDatabase(boolean write) {
        final SQLiteDatabase db;
        if (write) {
            db = DBHelper.getInstance().getWritableDatabase();
        } else {
            db = DBHelper.getInstance().getReadableDatabase();
        }

        //如果创建过的表已经被删除，重新创建
        if (!mIsExist && !isTableExists(db)) {
            db.execSQL(SQL_CREATE_TABLE);
        }
        mIsExist = true;
        return db;
    }

    /**
     * 保存单个课程提醒
     *
     * @param courseDayTime   游泳课:dayTime  私教课:预约时间,
     * @param courseStartTime 私教课:开课时间  游泳课:startTime
     * @param courseEndTime   私教课:结束时间  游泳课:endTime
     */
    public void saveScheduleTableOrderedCourse(final String courseTitle, final String coachName, final int courseStartTime, final int courseEndTime, final int courseDayTime, final String courseId, final String courseType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase(true);

                // Looks for a stored row with the same courseId; if several match, the loop keeps
                // the last one's values. Columns are read by position in the order of
                // SQL_CREATE_TABLE: 3 is start, 4 is end and 7 is courseId.
                Cursor cursor = db.rawQuery("select * from " + TABLE_ORDER_COURSE + " where courseId = ?", new String[]{courseId});

                String oldCourseId = null;
                int oldCourseStartTime = 0;
                int oldCourseEndTime = 0;
                while (cursor.moveToNext()) {
                    oldCourseId = cursor.getString(7);   //获取课程ID
                    oldCourseStartTime = cursor.getInt(3);
                    oldCourseEndTime = cursor.getInt(4);
                }
                // Title, coach, type and day time are always written; start and end times are set
                // below only when the case calls for it.
                ContentValues values = new ContentValues();
                values.put("courseTitle", courseTitle);
                values.put("courseCoachName", coachName);
                values.put("courseType", courseType);
                values.put("courseDayTime", courseDayTime);

                // No stored row, so insert. id is left out and SQLite assigns it, because an
                // INTEGER PRIMARY KEY column aliases the rowid.
                if (TextUtils.isEmpty(oldCourseId)) {
                    int nowTime = (int) (System.currentTimeMillis() / 1000);
                    values.put("courseId", courseId);
                    // Times are Unix seconds. A normal course whose start has already passed is
                    // stored one week (604800 s) later; for example, start 1000 with now 2000 is
                    // saved as 605800.
                    if (nowTime > courseStartTime && ItemGroupCourse.CourseType.NormalCourse.courseTypeValue.equals(courseType)) {
                        values.put("courseStartTime", courseStartTime + 604800); // 新记录且已过开课时间的普通课, 开课时间+一周
                        values.put("courseEndTime", courseEndTime + 604800);
                    } else {
                        values.put("courseStartTime", courseStartTime);
                        values.put("courseEndTime", courseEndTime);
                    }
                    db.insert(TABLE_ORDER_COURSE, null, values);
                } else {
                    // For a stored row, a difference that is a whole number of weeks gives 0, so
                    // the stored slot is the same one shifted by weekly roll-overs. For example,
                    // old start 605800 against new 1000 gives 0 and the stored times are kept,
                    // while old 4600 against new 1000 gives 3600 and the new times are written.
                    int oldStartSubStart = (oldCourseStartTime - courseStartTime) % 604800;
                    int oldEndSubEnd = (oldCourseEndTime - courseEndTime) % 604800;
                    if (ItemGroupCourse.CourseType.NormalCourse.courseTypeValue.equals(courseType)) {
                        if (oldStartSubStart != 0 || oldEndSubEnd != 0) {
                            values.put("courseStartTime", courseStartTime); // id 不为空, 旧时间和现在的时间 % 604800 与 0 不相等 就表示其中存在着差距
                            values.put("courseEndTime", courseEndTime);
                        }
                    } else if (ItemGroupCourse.CourseType.GroupCourse.courseTypeValue.equals(courseType)) {
                        // For a group course the stored times are kept only while both equal
                        // today's midnight, the marker written by
                        // updateScheduleTableAlreadyWarnOrderedCourseTime after a reminder;
                        // otherwise the passed times replace them.
                        if (oldCourseStartTime != (int) (DateUtils.getTodayStartTimeMillis() / 1000) || oldCourseEndTime != (int) (DateUtils.getTodayStartTimeMillis() / 1000)) {
                            values.put("courseStartTime", courseStartTime);
                            values.put("courseEndTime", courseEndTime);
                        }
                    }
                    // Updates every row that has this courseId.
                    db.update(TABLE_ORDER_COURSE, values, "courseId = ?", new String[]{courseId});
                }
                DBHelper.close(db, null);
            }
        });
    }

    /**
     * 如果已经接受到了提醒,普通课把DB里面对应的数据时间加上一周进行保存,团体课保存为今日零点
     *
     * @param courseId        课程ID
     * @param courseStartTime 开课时间
     * @param courseEndTime   结束时间
     * @param courseType      课程类型
     */
    public void updateScheduleTableAlreadyWarnOrderedCourseTime(final String courseId, final int courseStartTime, final int courseEndTime, final String courseType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase(true);
                ContentValues values = new ContentValues();
                // Marks a reminder that has fired. A normal course moves to the same slot one week
                // later, and a group course has both times set to today's midnight in seconds. Any
                // other courseType leaves values empty.
                if (ItemGroupCourse.CourseType.NormalCourse.courseTypeValue.equals(courseType)) {
                    values.put("courseStartTime", courseStartTime + 604800);
                    values.put("courseEndTime", courseEndTime + 604800);
                } else if (ItemGroupCourse.CourseType.GroupCourse.courseTypeValue.equals(courseType)) {
                    values.put("courseStartTime", (int) (DateUtils.getTodayStartTimeMillis() / 1000));
                    values.put("courseEndTime", (int) (DateUtils.getTodayStartTimeMillis() / 1000));
                }
                db.update(TABLE_ORDER_COURSE, values, "courseId = ?", new String[]{courseId});
                DBHelper.close(db, null);
            }
        });
    }

    /**
     * 查询指定时间段内预约的课程
     */
    public void getScheduleTableOrderedCourseInToDay(final int todayStartTimeSeconds, final int endTimeToday, final OnScheduleTableOrderedCourseListener onScheduleTableOrderedCourseListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase(false);
                List<ItemGroupCourse> normalOrderCoursesList = new ArrayList<>();
                Cursor cursor = null;
                // Half-open range with start at or after todayStartTimeSeconds and before
                // endTimeToday, sorted by start ascending. The bounds are bound as strings, and
                // SQLite compares them numerically because the column has INTEGER affinity.
                cursor = db.rawQuery("select * from " + TABLE_ORDER_COURSE + " where  courseStartTime >= ? and  courseStartTime < ? " + " order by courseStartTime  asc", new String[]{String.valueOf(todayStartTimeSeconds), String.valueOf(endTimeToday)});
                try {
                    while (cursor.moveToNext()) {
                        ItemGroupCourse item = new ItemGroupCourse();
                        item.name = cursor.getString(1);
                        item.coachName = cursor.getString(2);
                        // Times are handed back as strings of the stored seconds.
                        item.startHourTime = String.valueOf(cursor.getInt(3));
                        item.endHourTime = String.valueOf(cursor.getInt(4));
                        item.dayTime = String.valueOf(cursor.getInt(5));
                        item.courseType = (ItemGroupCourse.CourseType.getCourseType(cursor.getString(6)));
                        item.id = cursor.getString(7);
                        normalOrderCoursesList.add(item);
                    }
                    // The listener runs on the Handler's thread before the database is closed, and
                    // receives an empty list when nothing matches.
                    onScheduleTableOrderedCourseListener.backOrderedCourse(normalOrderCoursesList);
                } finally {
                    DBHelper.close(db, cursor);
                }
            }
        });
    }

    /**
     * 取消已预约的课程
     */
    public void cancelScheduleTableOrderedCourse(final String courseId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase(true);
                // Removes every row with this courseId; unlike deleteAllOrderedCourse, it removes
                // no SPUtils key.
                db.delete(TABLE_ORDER_COURSE, "courseId = ? ", new String[]{courseId});
                DBHelper.close(db, null);
            }
        });
    }

    /**
     * 已过开课时间的普通课时间顺延一周, 再删除DB中开课时间早于指定时间的数据
     */
    public void deleteOrderCourseTimeBeforeToday(final int todayStartTimeSeconds) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase(true);
                // Normal-course rows whose start is at or before the current second are read
                // first, then each one is moved exactly one week forward. A row that was more than
                // a week behind is still in the past after the move.
                int todayDayTime = (int) (System.currentTimeMillis() / 1000);
                Cursor cursor = db.rawQuery("select * from " + TABLE_ORDER_COURSE + " where courseStartTime <= ? and courseType =? ", new String[]{String.valueOf(todayDayTime), ItemGroupCourse.CourseType.NormalCourse.courseTypeValue});
                try {
                    List<ItemGroupCourse> mData = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        ItemGroupCourse data = new ItemGroupCourse();
                        data.id = cursor.getString(7);
                        data.startHourTime = String.valueOf(cursor.getInt(3));
                        data.endHourTime = String.valueOf(cursor.getInt(4));
                        mData.add(data);
                    }
                    for (int i = 0; i < mData.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put("courseStartTime", Integer.parseInt(mData.get(i).startHourTime) + 604800);
                        values.put("courseEndTime", Integer.parseInt(mData.get(i).endHourTime) + 604800);
                        db.update(TABLE_ORDER_COURSE, values, "courseId = ?", new String[]{mData.get(i).id});
                    }
                    // The delete runs after the roll-forward, so it removes group-course rows and
                    // any rows still before todayStartTimeSeconds.
                    db.delete(TABLE_ORDER_COURSE, "courseStartTime < ? ", new String[]{String.valueOf(todayStartTimeSeconds)});
                } finally {
                    DBHelper.close(db, cursor);
                }
            }
        });
    }

    /**
     * 删除用户的所有提醒
     */
    public void deleteAllOrderedCourse() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase(true);
                List<ItemGroupCourse> mData = new ArrayList<>();
                // All rows are read first so the SPUtils keys, formatted as
                // courseId&&courseTypeValue, can be rebuilt; each key is removed before the table
                // rows are deleted.
                Cursor cursor = db.rawQuery("select * from " + TABLE_ORDER_COURSE, null);
                try {
                    while (cursor.moveToNext()) {
                        ItemGroupCourse data = new ItemGroupCourse();
                        data.courseType = (ItemGroupCourse.CourseType.getCourseType(cursor.getString(6)));
                        data.id = cursor.getString(7);
                        mData.add(data);
                    }
                    for (int i = 0; i < mData.size(); i++) {
                        ItemGroupCourse data = mData.get(i);
                        String key = String.format("%s&&%s", data.id, data.courseType.courseTypeValue);
                        SPUtils.getInstance().removeString(key);
                    }
                    // The condition id >= 0 matches every row with a non-negative id, which covers
                    // the rowids SQLite assigns on insert.
                    db.delete(TABLE_ORDER_COURSE, "id >= ? ", new String[]{String.valueOf(0)});
                } finally {
                    DBHelper.close(db, cursor);
                }
            }
        });
    }

    /**
     * 从数据库查询已经预约的课程数据
     */
    public interface OnScheduleTableOrderedCourseListener {
        /**
         * 查询返回所有预定课程
         *
         * @param orderCourse 返回的本地数据
         */
        void backOrderedCourse(List<ItemGroupCourse> orderCourse);
    }
}
