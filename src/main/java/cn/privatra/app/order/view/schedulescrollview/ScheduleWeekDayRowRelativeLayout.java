/*
 * Lays out one day's column of a weekly timetable: rows given through notifyDataSetChanged are
 * copied, each gets a view inflated for its type and placed by its top margin and height, and the
 * views are kept in a SparseArray keyed by row id and type so each refresh can reuse, move or drop
 * them. Touch y values from outside are snapped to the GAP_MINUTES grid and classified as outside,
 * an empty slot, or an existing row. A long press lifts a row out of the list into a floating copy
 * that onMove repositions, searching nearby free slots when the copy would overlap, until
 * onTouchUp. A tap on empty space plays a grow animation and then reports the tapped time.
 * initContainer must run before the other methods, and changeTimeRange and
 * changeDayStartTimeMillis set the time base that the positions depend on.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.order.activity.ActivitySchedule;
import cn.privatra.app.order.model.ItemScheduleRow;

import java.util.ArrayList;
import java.util.List;

//周课表每天的CourseItem的Container
public class ScheduleWeekDayRowRelativeLayout extends DraggableRelativeLayout {

    //按下新增或编辑状态的view

    private View layInsertCourseItem;//此为按下选中的item的复制项
    private View layInsertTimeItem;//此为非学生课程的复制项

    //key为由ItemScheduleRow的id和类型换算的key  value为对应的view
    private SparseArray<View> mItemViews;
    /**
     * Working copy of the day's rows. getItemPositionByLocalY and isTimeSuperposition walk it in
     * order and treat it as sorted by start time. A long-pressed row is removed from it while it
     * is being dragged.
     */
    private List<ItemScheduleRow> mCurrentItems;

    //实质的开始和结束时间的毫秒时间
    private long mStartOpenTime;    //开课开始时间
    /**
     * Both are offsets in milliseconds from mDayStartTimeMillis, so the open window runs from
     * mDayStartTimeMillis + mStartOpenTime to mDayStartTimeMillis + mEndOpenTime, and pixel y 0
     * maps to the opening time.
     */
    private long mEndOpenTime;      //开课结束时间

    //是否插入过新增和编辑样式
    private boolean mIsInserted;
    //上次插入的位置
    private int mLastInsertPosition;
    //按下的row
    private ItemScheduleRow mInsertItem;
    //此行的id
    private int mId;

    /**
     * Called without a null check by onLongClick, onMove, changeInsertCourseItemData, onTouchUp
     * and startCreateCourseAnimator.
     */
    private DragCallBack mCallBack;

    protected long mDayStartTimeMillis;//每天的开始时间的毫秒数 即0:00点的毫秒数

    public ScheduleWeekDayRowRelativeLayout(Context context) {
        super(context);
        setTodayBackground(false);
    }

    /**
     * Must be called before notifyDataSetChanged, clearItems or any touch method, since it creates
     * the view map, the row list and the overlay views those methods use. The id is handed back to
     * the callback so it can tell day columns apart.
     */
    @SuppressLint("InflateParams")
    public void initContainer(int id, DragCallBack callBack) {
        mId = id;
        mCallBack = callBack;
        mItemViews = new SparseArray<View>();
        mCurrentItems = new ArrayList<>();
        layInsertCourseItem = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_day_move, null);
        layInsertTimeItem = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_day_insert, null);
    }

    //刷新所有的课程item
    private void refreshItems(List<ItemScheduleRow> items) {
        // Skipped when the caller passes mCurrentItems itself, as onLongClick does after removing
        // a row; clearing first would empty the very list being copied.
        if (items != mCurrentItems) {
            mCurrentItems.clear();
            mCurrentItems.addAll(ItemScheduleRow.copyList(items)); //将保存当前页面的所有课程项
        }
        //剔除已经没有的课程
        for (int i = mItemViews.size() - 1; i >= 0; i--) {
            // Walks the keys from the end so removing an entry does not shift the indices still to
            // be visited. A view is dropped when no current row yields its key, which also happens
            // when a row keeps its id but changes type.
            int key = mItemViews.keyAt(i);
            boolean hasFlag = false;
            for (ItemScheduleRow item : mCurrentItems) {
                if (key == idToKey(item)) {
                    hasFlag = true;
                    break;
                }
            }
            if (!hasFlag) {
                removeItem(mItemViews.get(key));
                mItemViews.remove(key);
            }
        }
        //添加或修改课程
        for (int i = 0; i < mCurrentItems.size(); i++) {
            ItemScheduleRow item = mCurrentItems.get(i);
            View itemView;
            // A new key gets a freshly inflated view for its type. An existing key reuses its
            // view, which is then moved to the row's current top margin and height and given the
            // row's name.
            if (mItemViews.get(idToKey(item)) == null) {
                itemView = getRowView(item);
                mItemViews.append(idToKey(item), itemView);
            } else {
                itemView = mItemViews.get(idToKey(item));
            }
            addOrMoveItem(itemView, item.rowMarginTop, item.rowHeight);//添加或移动一个item
            changeItemViewData(itemView, item, false);
        }
    }

    private void changeItemViewData(View view, ItemScheduleRow item, boolean highlight) {
        // Rest rows carry no student name, so their view is left as is. For other rows the real
        // name wins over the nickname, and if both are empty the previous text stays.
        if (item.type == ItemScheduleRow.Type.Rest) {
            return;
        }
        if (!TextUtils.isEmpty(item.student.realName)) {//优先显示学生真实姓名
            ((TextView) view.findViewById(R.id.tv_main_schedule_day_item_student_name)).setText(item.student.realName);
        } else {
            if (!TextUtils.isEmpty(item.student.nickname)) {//没有真实姓名显示用户昵称
                ((TextView) view.findViewById(R.id.tv_main_schedule_day_item_student_name)).setText(item.student.nickname);
            }
        }
        // Only changeInsertCourseItemData passes true, dimming the floating copy.
        if (highlight) {
            view.setAlpha(0.8f);
        }

    }

    @SuppressLint("InflateParams")
    private View getRowView(ItemScheduleRow item) {
        // Any type outside the five handled here yields null.
        View view = null;
        if (item.type == ItemScheduleRow.Type.Confirming) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_day_confirming, null);
        }
        else if (item.type == ItemScheduleRow.Type.Confirmed) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_day_confirmed, null);
        }
        else if (item.type == ItemScheduleRow.Type.Done) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_day_done, null);
        }
        else if (item.type == ItemScheduleRow.Type.Over) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_day_over, null);
        }
        else if (item.type == ItemScheduleRow.Type.Rest) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_day_rest, null);
        }
        return view;
    }

    /**
     * 根据当前的处在localViewY纵坐标位置，所在的item位置
     *
     * @param localViewY       外部相对与自己的本地坐标
     * @param isMoveItemRange  是否用移动item的范围来判断      true为移动的事件  false为点击的事件
     * @return 当前的item位置
     * 返回-1代表在item区域之外  点击范围外
     * 返回-2代表在最上方的空白位置 可添加课程
     * 返回小于-1的代表空白可放置的位置（取负后为对齐后的纵坐标）
     * 0到mCurrentItems.size()-1 代表课程
     */
    private int getItemPositionByLocalY(int localViewY, boolean isMoveItemRange) {
        // A negative y lies above the column and counts as outside.
        if (localViewY < 0) {
            return -1;
        }
        //根据具体高度  获取具体开始的精确时间 (保证有效时间)
        double pixelHeight = ActivitySchedule.HEIGHT_ROW_ONE_HOUR;
        // Snaps y to the nearest GAP_MINUTES step. If one hour is 120 px and the gap is 15
        // minutes, part is 4 and pixelPart 30, so y 47 (remainder 17, over half a step) becomes
        // 60, while y 44 (remainder 14) becomes 30.
        double part = 60 / (double) ActivitySchedule.GAP_MINUTES;
        double pixelPart = pixelHeight / part;//按照间隔把像素值平分开
        //对齐到最近的间隔位置
        double remainder = localViewY % pixelPart;
        if (remainder > pixelPart / 2.0) {
            localViewY = (int) (localViewY + (pixelPart - remainder));
        } else {
            localViewY = (int) (localViewY - remainder);
        }
        // Absolute time of the snapped y, counted from the day's opening time.
        long time = mDayStartTimeMillis + mStartOpenTime + ItemScheduleRow.getDurationByHeight(localViewY);


        //若是移动事件  获取按住的item的时长
        long duration;
        // Only a drag with a lifted row of nonzero height tests a whole interval, centred on the
        // snapped time; taps and long presses test a single instant.
        if (isMoveItemRange && mInsertItem != null && mInsertItem.rowHeight != 0) {
            duration = ItemScheduleRow.getDurationByHeight(mInsertItem.rowHeight);
        } else {
            duration = 0;
        }

        if (duration > 0) {
            return isTimeSuperposition(localViewY, duration, time - duration / 2, time + duration / 2, 0);
        } else {
            if (mCurrentItems.size() == 0) {
                // With no rows, any instant inside the open window is free. A y of 0 is returned
                // as -2 because -0 could not be told apart from row index 0.
                if (mDayStartTimeMillis + mStartOpenTime <= time && time < mDayStartTimeMillis + mEndOpenTime) {
                    return localViewY != 0 ? -localViewY : -2;
                }
            } else {
                // Rows are scanned in order. The instant is free if it falls before the current
                // row's start, gives that row's index if it lies within the row, and is free if it
                // follows the last row's end but precedes closing.
                for (int i = 0; i < mCurrentItems.size(); i++) {
                    ItemScheduleRow item = mCurrentItems.get(i);
                    if (mDayStartTimeMillis + mStartOpenTime <= time && time < item.startTime) {
                        return localViewY != 0 ? -localViewY : -2;
                    } else if (duration == 0 && item.startTime <= time && time < item.endTime) {
                        return i;
                    } else if (i == mCurrentItems.size() - 1 && item.endTime <= time && time < mDayStartTimeMillis + mEndOpenTime) {
                        return -localViewY;

                    }
                }
            }
            // With sorted rows, this is reached when the instant lies at or after closing time.
            return -1;
        }
    }

    //判断拖动的时间段是否与已有课程或开课时间范围冲突，冲突时按间隔上下偏移重新查找可放置的位置
    private int isTimeSuperposition(int localViewY, long duration, long startTime, long endTime, int count) {
        // The centre is recomputed from the shifted y on each recursion, while startTime and
        // endTime are shifted by the same offset in milliseconds. Finer grids get more attempts: 3
        // shifts at a gap of 30 minutes or more, 5 otherwise.
        long middleTime = mDayStartTimeMillis + mStartOpenTime + ItemScheduleRow.getDurationByHeight(localViewY);
        int maxCount;
        if (ActivitySchedule.GAP_MINUTES >= 30) {
            maxCount = 3;
        } else {
            maxCount = 5;
        }
        if (mCurrentItems.size() == 0) {
            // With no rows the only limit is the open window. An interval starting before opening
            // is pushed down one gap (direction 1), and one ending after closing is pushed up
            // (-1), at most 3 times before giving up with -1.
            int direction = 1;
            if (middleTime - duration / 2 >= mDayStartTimeMillis + mStartOpenTime) {
                if (mDayStartTimeMillis + mEndOpenTime >= middleTime + duration / 2) {
                    return localViewY != 0 ? -localViewY : -2;
                }
                direction = -1;
            }
            if (count < 3) {
                int offsetMinutes = direction * ActivitySchedule.GAP_MINUTES;
                localViewY = (int) (localViewY + ActivitySchedule.HEIGHT_ROW_ONE_HOUR * offsetMinutes / 60.0);
                long offsetMillis = offsetMinutes * 60L * 1000L;
                return isTimeSuperposition(localViewY, duration, startTime + offsetMillis, endTime + offsetMillis, count + 1);
            }
            return -1;
        } else {
            for (int i = 0; i < mCurrentItems.size(); i++) {
                ItemScheduleRow item = mCurrentItems.get(i);
                // Rows are sorted and an overlap with an earlier row would already have returned,
                // so reaching row i means the interval lies after the previous rows. Ending by
                // this row's start therefore makes it a free slot.
                if (mDayStartTimeMillis + mStartOpenTime <= startTime && endTime <= item.startTime) {
                    return localViewY != 0 ? -localViewY : -2;
                } else if ((item.startTime < endTime && endTime <= item.endTime) ||
                        (item.startTime <= startTime && startTime < item.endTime) ||
                        (startTime <= item.startTime && item.endTime <= endTime)) {
                    // The three tests catch an interval whose end falls inside the row, whose
                    // start falls inside it, or that covers it. Offsets of +1, -2, +3, -4 and +5
                    // gaps move the interval to +1, -1, +2, -2 and +3 gaps from where it started,
                    // alternating below and above. When the attempts run out, the overlapped row's
                    // index is returned, which onMove treats as not droppable.
                    if (count < maxCount) {
                        int offsetMinutes = (int) (Math.pow(-1, count) * ActivitySchedule.GAP_MINUTES * (count + 1));
                        localViewY = (int) (localViewY + ActivitySchedule.HEIGHT_ROW_ONE_HOUR * offsetMinutes / 60.0);
                        long offsetMillis = offsetMinutes * 60L * 1000L;
                        return isTimeSuperposition(localViewY, duration, startTime + offsetMillis, endTime + offsetMillis, count + 1);
                    } else {
                        return i;
                    }
                } else if (i == mCurrentItems.size() - 1 && item.endTime <= startTime && endTime <= mDayStartTimeMillis + mEndOpenTime) {
                    return localViewY != 0 ? -localViewY : -2;
                } else if ((mDayStartTimeMillis + mStartOpenTime - 20 * 60 * 1000 <= startTime && startTime < mDayStartTimeMillis + mStartOpenTime)
                        || (mDayStartTimeMillis + mEndOpenTime < endTime && endTime <= mDayStartTimeMillis + mEndOpenTime + 20 * 60 * 1000)) {
                    // An interval reaching up to 20 minutes past either end of the open window is
                    // nudged one gap back inside, at most 3 times. Farther out it falls through to
                    // the next row and finally to -1.
                    if (count < 3) {
                        int direction = startTime < (mDayStartTimeMillis + mStartOpenTime) ? 1 : -1;
                        int offsetMinutes = direction * ActivitySchedule.GAP_MINUTES;
                        localViewY = (int) (localViewY + ActivitySchedule.HEIGHT_ROW_ONE_HOUR * offsetMinutes / 60.0);
                        long offsetMillis = offsetMinutes * 60L * 1000L;
                        return isTimeSuperposition(localViewY, duration, startTime + offsetMillis, endTime + offsetMillis, count + 1);
                    }
                }
            }

        }
        return -1;
    }

    /**
     * @param localViewY 长按此位置的view
     */
    public void onLongClick(int localViewY) {
        // Ignored while the create animation is running.
        if (mCallBack.getIsCreatingCourse()) {
            return;
        }
        if (localViewY < 0) {
            return;
        }
        // Uses the tap-style lookup, so a non-negative result is the row under the finger. Rest
        // rows cannot be lifted.
        int i = getItemPositionByLocalY(localViewY, false);
        if (-1 < i && i < mCurrentItems.size()) {
            if (mCurrentItems.get(i).type != ItemScheduleRow.Type.Rest) {
                // The row is copied into mInsertItem and then removed from the list, so the
                // refresh drops its view and the floating copy takes its place over the same time
                // span.
                mInsertItem = ItemScheduleRow.copyItem(mCurrentItems.get(i), null);
                mCurrentItems.remove(i);
                refreshItems(mCurrentItems);
                changeInsertCourseItemData();
                // Tells the callback which row was lifted and from which column.
                mCallBack.onItemLongClick(mInsertItem, mId);
            }
        }
    }
    public void onItemClick(int localViewY) {
        if (mCallBack.getIsCreatingCourse()) {
            return;
        }

        int i = getItemPositionByLocalY(localViewY, false);
        // A result of -1, or an index out of range, means nothing to do. -2 stands for y 0, and
        // any lower value is a negated snapped y; both are handed on as a pixel offset for a new
        // course.
        if (i == -1 || i >= mCurrentItems.size()) {
            return;
        }else if (i < -1) {
            int time = -(i == -2 ? 0 : i);
            startCreateCourseAnimator(time);
        }else {
            if (mCallBack != null) {
                mCallBack.onItemClick(mCurrentItems.get(i));//点击  查看课程详情
            }
        }

    }

    @SuppressLint("InflateParams")
    private void startCreateCourseAnimator(int localViewY) {
        // Blocks further taps and long presses until 300 ms after the animation ends.
        mCallBack.setCreatingCourse(true);
        final int actualY = localViewY;
        // The placeholder is one hour tall and raised by half an hour, so its centre sits on the
        // tapped y.
        localViewY -= ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2;
        final int localY = localViewY;
        // Tapped y as milliseconds after opening. With 120 px per hour, y 90 gives 90 * 3,600,000
        // / 120 = 2,700,000 ms, which is 45 minutes.
        final long offsetTime = actualY * 3600L * 1000L / ActivitySchedule.HEIGHT_ROW_ONE_HOUR;
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_day_new, null);
        addView(view, RelativeLayout.LayoutParams.MATCH_PARENT, ActivitySchedule.HEIGHT_ROW_ONE_HOUR);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.topMargin = localY;
        view.setLayoutParams(lp);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(view, "scaleX", 0, 1).setDuration(500);
        animator1.setInterpolator(new OvershootInterpolator());
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(view, "scaleY", 0, 1).setDuration(500);
        animator2.setInterpolator(new OvershootInterpolator());
        // Only the horizontal animator reports completion. Both run for 500 ms, so the vertical
        // one ends with it.
        animator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reports the tapped instant as an absolute time, then removes the placeholder
                // after a 300 ms pause.
                mCallBack.onEmptyPositionClick(mDayStartTimeMillis + mStartOpenTime + offsetTime);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeView(view);
                        mCallBack.setCreatingCourse(false);
                    }
                }, 300);
            }
        });
        animator1.start();
        animator2.start();
    }

    public void onMove(int localViewY) {
        //根据手指在课程表不同的位置显示不同的时分引导
        int i = getItemPositionByLocalY(localViewY, true);
        // A repeated result for the same snapped position is ignored, so the overlay is not
        // rebuilt on every move event.
        if (i == mLastInsertPosition) {
            return;
        } else {
            mLastInsertPosition = i;
        }
        if (i < -1) {
            int time = i == -2 ? 0 : i;
            mInsertItem = mCallBack.getDraggingItem();//刚刚长按时 记录的item
            long duration = ItemScheduleRow.getDurationByHeight(mInsertItem.rowHeight);//时长
            // Turns the negated y back into the centre time and places the interval around it. For
            // a 60-minute row centred 3 hours past opening, start becomes opening + 2.5 h and end
            // becomes opening + 3.5 h.
            mInsertItem.startTime = ItemScheduleRow.getDurationByHeight(-time) - duration / 2 + mStartOpenTime + mDayStartTimeMillis;
            mInsertItem.endTime = mInsertItem.startTime + duration;
            changeInsertCourseItemData();
        } else {
            // Over a row or outside the column: the copy is hidden and mIsInserted reset, so the
            // next free slot styles it again.
            mIsInserted = false;
            mCallBack.hiddenMinuteTime(mId);
            layInsertCourseItem.setVisibility(GONE);
        }
    }

    //根据mInsertItem改变layInsertCourseItem的数据
    private void changeInsertCourseItemData() {
        // The top margin is the pixel height of the span from opening to the interval's start.
        int topMargin = ItemScheduleRow.getHeightByDuration(mDayStartTimeMillis + mStartOpenTime, mInsertItem.startTime);
        addOrMoveItem(layInsertCourseItem, topMargin, mInsertItem.rowHeight);
        layInsertCourseItem.setVisibility(VISIBLE);
        // Colour and name are applied once per drag, until onMove or onTouchUp resets mIsInserted.
        // Types other than the three handled keep the layout's own colour.
        if (!mIsInserted) {
            TextView tv = ((TextView) layInsertCourseItem.findViewById(R.id.tv_main_schedule_day_item_student_name));
            if (mInsertItem.type == ItemScheduleRow.Type.Over || mInsertItem.type == ItemScheduleRow.Type.Done) {
                tv.setBackgroundColor(Color.parseColor("#cccccc"));
            }
            else if (mInsertItem.type == ItemScheduleRow.Type.Confirming) {
                tv.setBackgroundColor(Color.parseColor("#33a0ff"));
            }
            else if (mInsertItem.type == ItemScheduleRow.Type.Confirmed) {
                tv.setBackgroundColor(Color.parseColor("#3dc95d"));
            }
            changeItemViewData(layInsertCourseItem, mInsertItem, true);
            mIsInserted = true;
        }

        mCallBack.showMinuteTime(topMargin, mId);//显示分钟
    }


    public void onTouchUp() {
        // Clears the overlay state, so getInsertItem returns null afterwards; callers that need
        // the dropped position must read it first.
        removeItem(layInsertCourseItem);
        removeItem(layInsertTimeItem);
        mCallBack.hiddenMinuteTime(mId);
        mIsInserted = false;
    }


    public void changeDayStartTimeMillis(long startMillis) {
        // Base instant for every absolute time in this column; set it before rows are hit-tested.
        mDayStartTimeMillis = startMillis;
    }

    public void setTodayBackground(boolean isToday) {
    }

    //刷新一天的课程表
    public void notifyDataSetChanged(List<ItemScheduleRow> rows) {
        // Rows pass through refreshItems, which keeps the result of ItemScheduleRow.copyList
        // rather than the caller's list.
        refreshItems(rows);
    }

    @Override
    public void clearItems() {
        // Empties the map and the row list before the base class clears its own state.
        mItemViews.clear();
        mCurrentItems.clear();
        setTodayBackground(false);
        super.clearItems();
    }

    /**
     * 把当前正在插入的item返回
     *
     * @return 返回当前按压插入的条目
     */
    public ItemScheduleRow getInsertItem() {
        // Non-null only while the copy is shown and the last move resolved to a free slot, meaning
        // a value below -1.
        if (mIsInserted) {
            if (mLastInsertPosition < -1) {
                return mInsertItem;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public List<ItemScheduleRow> getCurrentItems() {
        // Returns the live list rather than a copy, so changes made by callers alter what this
        // column hit-tests against.
        return mCurrentItems;
    }


    //改变开课时间
    public void changeTimeRange(long start, long end) {
        this.mStartOpenTime = start;
        this.mEndOpenTime = end;
        // The height covers the open span plus half an hour, and multiplying before dividing keeps
        // partial hours. For 8:00 to 20:00 at 120 px per hour: 43,200,000 * 120 / 3,600,000 =
        // 1440, plus 60 gives 1500.
        changeContainerHeight((int) ((end - start) * ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 3600000L) + ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2);
    }

    /**
     * Multiplies the id by 10 and adds a digit per type, so id 42 gives 421 when Confirming and
     * 422 when Confirmed. A type change thus yields a new key and a newly inflated view.
     */
    private int idToKey(ItemScheduleRow item) {
        if (item.type == ItemScheduleRow.Type.Confirming) {
            return item.id * 10 + 1;
        }
        else if (item.type == ItemScheduleRow.Type.Confirmed) {
            return item.id * 10 + 2;
        }
        else if (item.type == ItemScheduleRow.Type.Done) {
            return item.id * 10 + 3;
        }
        else if (item.type == ItemScheduleRow.Type.Over) {
            return item.id * 10 + 4;
        }
        else if (item.type == ItemScheduleRow.Type.Rest) {
            return item.id * 10 + 5;
        } else {
            return item.id * 10;
        }
    }
    /**
     * Implemented by the host. getDraggingItem supplies the row that onMove positions, and
     * showMinuteTime and hiddenMinuteTime take this column's id. onItemLongClick and onItemClick
     * report lifted and tapped rows, and onEmptyPositionClick gets the absolute time of a tapped
     * free slot. The creating-course flag gates onLongClick and onItemClick while the placeholder
     * animates.
     */
    public interface DragCallBack {
        /**
         * 返回 当前拖动的item
         * @return
         */
        ItemScheduleRow getDraggingItem();

        /**
         * 根据行号显示此时时间的分钟对应的高度
         */
        void showMinuteTime(int topMargin, int id);

        /**
         * 根据行号隐藏分钟对应的高度
         */
        void hiddenMinuteTime(int id);

        /**
         * 长按此控件到编辑状态回调
         *
         * @param item
         * @param id
         */
        void onItemLongClick(ItemScheduleRow item, int id);

        /**
         * 编辑状态按下此控件回调事件
         *
         * @param item
         */
        void onItemClick(ItemScheduleRow item);

        /**
         * 按压了空区域   创建课程
         *
         * @param time 按压位置对应的时间
         */
        void onEmptyPositionClick(long time);

        /**
         * 创建课程动画的设置fragment是否可以点击
         *
         * @param isCreatingCourse true不可以点击
         */
        void setCreatingCourse(boolean isCreatingCourse);

        /**
         * 创建课程的动画是否正在执行
         *
         * @return
         */
        boolean getIsCreatingCourse();
    }

}
