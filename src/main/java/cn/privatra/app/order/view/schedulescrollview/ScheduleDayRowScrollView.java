/*
 * Draws one day's schedule as a vertical column of positioned row views (courses in several states
 * plus rest blocks) and turns touches into hits on a row, a free time slot, or nothing.
 * notifyDataSetChanged copies the rows and matches them to cached views by idToKey, then positions
 * each view by its margin and height. Clicks, long clicks and drags all go through
 * getItemPositionByGlobalY. It returns a row index for a hit, the negated snapped y for a free
 * slot (-2 standing for y = 0), or -1 for no valid target. A drag preview and the minute ruler in
 * svMinute follow the finger until onTouchUp. initContainer must run first because it creates the
 * collections, and changeTimeRange supplies the opening window that every time calculation adds to
 * mDayStartTimeMillis.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.order.activity.ActivitySchedule;
import cn.privatra.app.order.model.ItemScheduleRow;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDayRowScrollView extends DraggableSingleScrollView {

    /**
     * Top inset of the content, removed from touch y so that local y 0 is the opening time.
     */
    private int mPaddingTop;
    /**
     * Opening and closing times as millisecond offsets from mDayStartTimeMillis, set by
     * changeTimeRange.
     */
    private long mStartOpenTime;
    private long mEndOpenTime;
    protected long mDayStartTimeMillis;
    /**
     * Row being dragged or placed; its start and end are rewritten as the finger moves.
     */
    private ItemScheduleRow mInsertItem;
    /**
     * True while a preview is shown; it also stops changeInsertCourseItemData from restyling the
     * preview on every move.
     */
    private boolean mIsInserted;
    /**
     * Last code returned to onMove, used to skip repeated work and checked by getInsertItem.
     */
    private int mLastInsertPosition;
    /**
     * Row views keyed by idToKey, so a view is reused while its row keeps the same id and type.
     */
    private SparseArray<View> mItemViews;
    private List<ItemScheduleRow> mCurrentItems;
    private View layInsertCourseItem;
    private View layInsertTimeItem;
    private ScheduleLeftMinuteScrollView svMinute;
    private DragCallBack mCallBack;

    public ScheduleDayRowScrollView(Context context) {
        super(context);
    }

    public ScheduleDayRowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleDayRowScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("InflateParams")
    public void initContainer(long dayStartTimeMillis, ScheduleLeftMinuteScrollView svMinute, DragCallBack callBack) {
        mDayStartTimeMillis = dayStartTimeMillis;
        this.svMinute = svMinute;
        this.mCallBack = callBack;
        mItemViews = new SparseArray<>();
        mCurrentItems = new ArrayList<>();
        layInsertCourseItem = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_move, null);
        layInsertTimeItem = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_insert, null);

        // The top padding is a quarter hour and the bottom padding half an hour of row height.
        mPaddingTop = ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 4;
        int paddingBottom = ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2;
        initContainer(mPaddingTop, paddingBottom, 0);
    }

    private void refreshItems(List<ItemScheduleRow> items) {
        // onLongClick passes mCurrentItems itself; clearing it first would empty the source before
        // the copy.
        if (items != mCurrentItems) {
            mCurrentItems.clear();
            mCurrentItems.addAll(ItemScheduleRow.copyList(items));
        }

        // Walks backwards so that removing from the SparseArray does not shift keys still to be
        // visited; any view whose key no longer matches a row is detached.
        for (int i = mItemViews.size() - 1; i >= 0; i--) {
            int oldKey = mItemViews.keyAt(i);
            boolean shouldDelete = true;

            for (ItemScheduleRow item : mCurrentItems) {
                if (oldKey == idToKey(item)) {
                    shouldDelete = false;
                    break;
                }
            }

            if (shouldDelete) {
                removeItem(mItemViews.get(oldKey));
                mItemViews.remove(oldKey);
            }
        }

        // A row whose type changed gets a new key, so its old view was dropped above and a new
        // layout for the new type is inflated here.
        for (int i = 0; i < mCurrentItems.size(); i++) {
            ItemScheduleRow item = mCurrentItems.get(i);
            View view;

            if (mItemViews.get(idToKey(item)) == null) {
                view = getRowView(item);
                mItemViews.append(idToKey(item), view);
            } else {
                view = mItemViews.get(idToKey(item));
            }

            addOrMoveItem(view, item.rowMarginTop, item.rowHeight);
            changeItemViewData(view, item, false);
        }
    }

    @SuppressLint("SetTextI18n")
    private void changeItemViewData(View view, ItemScheduleRow rowItem, boolean isDragging) {
        // Rest rows have no name, time or member fields to fill.
        if (rowItem.type == ItemScheduleRow.Type.Rest) {
            return;
        }

        // Uses the real name, falls back to the nickname, and leaves the old text when both are
        // empty.
        if (!TextUtils.isEmpty(rowItem.student.realName)) {
            ((TextView) view.findViewById(R.id.tv_schedule_day_item_name)).setText(rowItem.student.realName);
        } else if (!TextUtils.isEmpty(rowItem.student.nickname)) {
            ((TextView) view.findViewById(R.id.tv_schedule_day_item_name)).setText(rowItem.student.nickname);
        }

        ((TextView) view.findViewById(R.id.tv_schedule_day_item_time)).setText(
                DateUtils.formatDate(rowItem.startTime, "HH:mm") + "-" + DateUtils.formatDate(rowItem.endTime, "HH:mm"));

        // A vipUserId of 0 means no member badge.
        if (rowItem.student.vipUserId == 0) {
            view.findViewById(R.id.iv_schedule_day_item_is_member).setVisibility(GONE);
        } else {
            view.findViewById(R.id.iv_schedule_day_item_is_member).setVisibility(VISIBLE);
        }

        // The alpha is only lowered, never restored here, so only the drag preview should pass
        // true.
        if (isDragging) {
            view.setAlpha(0.8f);
        }
    }

    @SuppressLint("InflateParams")
    private View getRowView(ItemScheduleRow rowItem) {
        View view = null;

        // Each type gets its own layout; any other type yields null.
        if (rowItem.type == ItemScheduleRow.Type.Confirming) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_confirming, null);
        } else if (rowItem.type == ItemScheduleRow.Type.Confirmed) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_confirmed, null);
        } else if (rowItem.type == ItemScheduleRow.Type.Done) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_done, null);
        } else if (rowItem.type == ItemScheduleRow.Type.Over) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_over, null);
        } else if (rowItem.type == ItemScheduleRow.Type.Rest) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_rest, null);
        }

        return view;
    }

    /**
     * Maps screen coordinates to y inside the timeline: screen y minus the view's top, plus the
     * scroll offset, minus the top padding. With the top at 200, a touch at 500 and a 300 scroll,
     * this gives 500 - 200 + 300 - mPaddingTop. Results outside 0..mMainHeight, and touches
     * outside the view, give -1.
     */
    protected int getLocalYByGlobalY(int globalX, int globalY) {
        Rect bounds = new Rect();
        getGlobalVisibleRect(bounds);

        if (bounds.contains(globalX, globalY)) {
            int localY = globalY - bounds.top + mCurrentScrolledY - mPaddingTop;
            if (localY >= 0 && localY <= mMainHeight) {
                return localY;
            }
        }

        return -1;
    }

    /**
     * 返回命中的 item 下标；空白位置返回 -y（y 为 0 时返回 -2）；无效位置返回 -1
     */
    private int getItemPositionByGlobalY(int globalX, int globalY, boolean isMove) {
        int localY = getLocalYByGlobalY(globalX, globalY);
        if (localY < 0) {
            return -1;
        }

        // Height of one GAP_MINUTES slot; for example, a 120 px hour with 15-minute gaps gives 30
        // px.
        double heightSlot = ActivitySchedule.HEIGHT_ROW_ONE_HOUR / (60 / (double) ActivitySchedule.GAP_MINUTES);
        // Rounds to the nearest slot edge, rounding down on an exact half: with 30 px slots, 50
        // becomes 60 and 40 becomes 30.
        int moveToY = (int) (localY % heightSlot > heightSlot / 2 ? localY + (heightSlot - localY % heightSlot) : localY - localY % heightSlot);
        long moveToTime = mDayStartTimeMillis + mStartOpenTime + ItemScheduleRow.getDurationByHeight(moveToY);

        long moveToItemDuration = 0L;
        // Only a drag of an existing course (non-zero height) needs room for its whole span; a
        // zero-height item is placing a start time only.
        if (isMove && mInsertItem != null && mInsertItem.rowHeight != 0) {
            moveToItemDuration = ItemScheduleRow.getDurationByHeight(mInsertItem.rowHeight);
        }

        // The dragged span is centred on the snapped time, and isTimeSuperposition finds a nearby
        // free position for it.
        if (moveToItemDuration > 0) {
            long halfDuration = moveToItemDuration / 2;
            long startTime = moveToTime - halfDuration;
            long endTime = moveToTime + halfDuration;
            return isTimeSuperposition(moveToY, moveToItemDuration, startTime, endTime, 0);
        }

        if (mCurrentItems.size() == 0) {
            if (mDayStartTimeMillis + mStartOpenTime <= moveToTime && moveToTime < mDayStartTimeMillis + mEndOpenTime) {
                return moveToY != 0 ? moveToY * -1 :-2;
            }
        } else {
            // The scan relies on rows being in ascending start order: the first row that starts
            // after the time marks a gap, a row containing the time is a hit, and a time after the
            // last row's end but before closing is a gap.
            for (int i = 0; i < mCurrentItems.size(); i++) {
                ItemScheduleRow item = mCurrentItems.get(i);
                if (mDayStartTimeMillis + mStartOpenTime <= moveToTime && moveToTime < item.startTime) {
                    return moveToY != 0 ? moveToY * -1 :-2;
                } else if (moveToItemDuration == 0 && item.startTime <= moveToTime && moveToTime < item.endTime) {
                    return i;
                } else if (i == mCurrentItems.size() - 1 && item.endTime <= moveToTime && moveToTime < mDayStartTimeMillis + mEndOpenTime) {
                    return moveToY * -1;
                }
            }
        }

        return -1;
    }

    /**
     * Tests whether the span [startTime, endTime] centred at moveToY fits and, if not, retries
     * with the span shifted. It returns the gap code for the y that fits, the index of the row
     * still overlapped when retries run out, or -1.
     */
    private int isTimeSuperposition(int moveToY, long moveToItemDuration, long startTime, long endTime, int recursiveTimes) {
        long centerTime = mDayStartTimeMillis + mStartOpenTime + ItemScheduleRow.getDurationByHeight(moveToY);
        // Wide gaps allow fewer overlap retries, since each retry moves further in time.
        int maxRecursiveTimes = ActivitySchedule.GAP_MINUTES >= 30 ? 3 : 5;

        // With no rows, only the opening window matters. The centre is recomputed from moveToY,
        // and the span moves later if it starts before opening or earlier if it ends after
        // closing.
        if (mCurrentItems.size() == 0) {
            long halfDuration = moveToItemDuration / 2;
            int direction = 1;
            if (centerTime - halfDuration >= mDayStartTimeMillis + mStartOpenTime) {
                if (mDayStartTimeMillis + mEndOpenTime >= centerTime + halfDuration) {
                    return moveToY != 0 ? moveToY * -1 : -2;
                }
                direction = -1;
            }

            // 超出营业时间时平移一个时间槽后重试
            if (recursiveTimes < 3) {
                int offsetMinutes = direction * ActivitySchedule.GAP_MINUTES;
                moveToY += ActivitySchedule.HEIGHT_ROW_ONE_HOUR * offsetMinutes / 60.0;
                // Each retry counts towards the recursiveTimes < 3 guard, so a span that never
                // fits ends with -1.
                return isTimeSuperposition(moveToY, moveToItemDuration, startTime + offsetMinutes * 60L * 1000, endTime + offsetMinutes * 60L * 1000, recursiveTimes + 1);
            }
            return -1;
        } else {
            for (int i = 0; i < mCurrentItems.size(); i++) {
                ItemScheduleRow item = mCurrentItems.get(i);
                // The span fits before this row and after opening; since earlier rows were neither
                // overlapped nor ahead of it, it also lies after them.
                if (mDayStartTimeMillis + mStartOpenTime <= startTime && endTime <= item.startTime) {
                    return moveToY != 0 ? moveToY * -1 :-2;
                } else if ((item.startTime < endTime && endTime <= item.endTime)
                        || (item.startTime <= startTime && startTime < item.endTime)
                        || (startTime <= item.startTime && item.endTime <= endTime)) {
                    // Shifts alternate in sign and grow by one slot each time, (-1)^r × (r+1)
                    // slots. The net offsets from the first try are +1, -1, +2, -2 and +3 slots,
                    // so the search spreads outward.
                    if (recursiveTimes < maxRecursiveTimes) {
                        moveToY += Math.pow(-1, recursiveTimes) * ActivitySchedule.GAP_MINUTES * (recursiveTimes+1) * ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 60;
                        return isTimeSuperposition(moveToY, moveToItemDuration, startTime + (long) Math.pow(-1, recursiveTimes) * ActivitySchedule.GAP_MINUTES * (recursiveTimes+1) * 60 * 1000, endTime + (long) Math.pow(-1, recursiveTimes) * ActivitySchedule.GAP_MINUTES * (recursiveTimes+1) * 60 * 1000, recursiveTimes+1);
                    } else {
                        // The overlapped row's index tells callers that no free slot was found.
                        return i;
                    }
                } else if (i == mCurrentItems.size() - 1 && item.endTime <= startTime && endTime <= mDayStartTimeMillis + mEndOpenTime) {
                    return moveToY != 0 ? moveToY * -1 :-2;
                } else if ((mDayStartTimeMillis + mStartOpenTime - 20 * 60 * 1000 <= startTime && startTime < mDayStartTimeMillis + mStartOpenTime)
                        || (mDayStartTimeMillis + mEndOpenTime < endTime && endTime <= mDayStartTimeMillis + mEndOpenTime + 20 * 60 * 1000)) {
                    if (recursiveTimes < 3) {
                        moveToY += (startTime < mDayStartTimeMillis + mStartOpenTime ? 1 : -1) * ActivitySchedule.GAP_MINUTES * ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 60.0;
                        return isTimeSuperposition(moveToY, moveToItemDuration, startTime + (startTime < mDayStartTimeMillis + mStartOpenTime ? 1 : -1) * ActivitySchedule.GAP_MINUTES * 60L * 1000, endTime + (startTime < mDayStartTimeMillis + mStartOpenTime ? 1 : -1) * ActivitySchedule.GAP_MINUTES * 60L * 1000, recursiveTimes + 1);
                    }
                }
            }

            return -1;
        }
    }

    public void onLongClick(int globalX, int globalY) {
        // Ignored while the create-course animation is running.
        if (mCallBack.getIsCreatingCourse()) return;

        int localY = getLocalYByGlobalY(globalX, globalY);
        if (localY < 0) {
            return;
        }

        int moveToPosition = getItemPositionByGlobalY(globalX, globalY, false);
        // Only row hits count; gap codes are negative and -1 is excluded.
        if (-1 < moveToPosition && moveToPosition < mCurrentItems.size()) {
            ItemScheduleRow item = mCurrentItems.get(moveToPosition);
            if (item.type != ItemScheduleRow.Type.Rest) {
                // The dragged row is copied and taken out of the list, so its view disappears and
                // the floating preview stands in for it.
                mInsertItem = ItemScheduleRow.copyItem(mCurrentItems.get(moveToPosition), null);
                mCurrentItems.remove(moveToPosition);
                refreshItems(mCurrentItems);
                changeInsertCourseItemData();
                mCallBack.onItemLongClick(mInsertItem);
            }
        }
    }

    public void onItemClick(int globalX, int globalY) {
        if (mCallBack.getIsCreatingCourse()) return;

        int moveToPosition = getItemPositionByGlobalY(globalX, globalY, false);
        // Gap codes (-2 and below) are always below the size, so they also pass this check and go
        // to the animator branch.
        if (moveToPosition != -1 && moveToPosition < mCurrentItems.size()) {
            if (moveToPosition < -1) {
                // -2 encodes y = 0; any other gap code is the negated y.
                startCreateCourseAnimator(moveToPosition == -2 ? 0 : -moveToPosition);
            } else {
                if (mCallBack != null) {
                    mCallBack.onItemClick(mCurrentItems.get(moveToPosition));
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    private void startCreateCourseAnimator(int moveToY) {
        // The flag stays set until the view is removed, which blocks clicks and long clicks
        // meanwhile.
        mCallBack.setCreatingCourse(true);
        // The one-hour-tall insert view is centred on the tapped y.
        int top = moveToY - ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2;
        // Converts pixels to milliseconds; with a 120 px hour, y 60 gives 30 minutes.
        long offsetTime = moveToY * 60L * 60 * 1000 / ActivitySchedule.HEIGHT_ROW_ONE_HOUR;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_insert, null);
        mContainerView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ActivitySchedule.HEIGHT_ROW_ONE_HOUR);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = top;
        view.setLayoutParams(params);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f).setDuration(300);
        animatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f).setDuration(300);
        animatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        // Both animators run for 300 ms, so the X listener alone marks the end. The chosen time is
        // reported, and the temporary view is removed 300 ms later.
        animatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCallBack.onEmptyPositionClick(mDayStartTimeMillis + mStartOpenTime + offsetTime);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContainerView.removeView(view);
                        mCallBack.setCreatingCourse(false);
                    }
                }, 300);
            }
        });
        animatorX.start();
        animatorY.start();
    }

    public void onMove(int x, int y) {
        int moveToPosition = getItemPositionByGlobalY(x, y, true);
        // Moves inside the same slot give the same code and need no redraw.
        if (moveToPosition == mLastInsertPosition) {
            return;
        }
        mLastInsertPosition = moveToPosition;

        if (moveToPosition < -1) {
            if (moveToPosition == -2) {
                moveToPosition = 0;
            }

            mInsertItem = mCallBack.getDraggingItem();
            // Zero height means choosing a start time: the time is the snapped y itself.
            if (mInsertItem.rowHeight == 0) {
                mInsertItem.startTime = mStartOpenTime + mDayStartTimeMillis + ItemScheduleRow.getDurationByHeight(-moveToPosition);
                changeInsertTimeItemData();
            } else {
                long itemDuration = ItemScheduleRow.getDurationByHeight(mInsertItem.rowHeight);
                // An existing course is centred on the slot: a 60-minute course at 10:00 becomes
                // 9:30-10:30.
                mInsertItem.startTime = mStartOpenTime + mDayStartTimeMillis + ItemScheduleRow.getDurationByHeight(-moveToPosition) - itemDuration / 2;
                mInsertItem.endTime = mInsertItem.startTime + itemDuration;
                changeInsertCourseItemData();
            }
        } else {
            // On a row or an invalid position, both previews and the minute ruler are hidden;
            // resetting the flag makes the next preview restyle itself.
            mIsInserted = false;
            svMinute.hiddenMinute();
            layInsertTimeItem.setVisibility(GONE);
            layInsertCourseItem.setVisibility(GONE);
        }
    }

    private void changeInsertCourseItemData() {
        // Pixel offset of the item's start from opening time, used for both the preview and the
        // ruler.
        int insertY = ItemScheduleRow.getHeightByDuration(mDayStartTimeMillis + mStartOpenTime, mInsertItem.startTime);
        addOrMoveItem(layInsertCourseItem, insertY, mInsertItem.rowHeight);
        layInsertCourseItem.setVisibility(VISIBLE);

        if (!mIsInserted) {
            View itemView = layInsertCourseItem.findViewById(R.id.lay_schedule_day_move_item);
            // Rest has no preview background here.
            if (mInsertItem.type == ItemScheduleRow.Type.Over || mInsertItem.type == ItemScheduleRow.Type.Done) {
                itemView.setBackgroundResource(R.drawable.shape_schedule_day_item_done);
            } else if (mInsertItem.type == ItemScheduleRow.Type.Confirming) {
                itemView.setBackgroundResource(R.drawable.shape_schedule_day_item_confirming);
            } else if (mInsertItem.type == ItemScheduleRow.Type.Confirmed) {
                itemView.setBackgroundResource(R.drawable.shape_schedule_day_item_confirmed);
            }

            changeItemViewData(layInsertCourseItem, mInsertItem, true);
            mIsInserted = true;
        }

        // The time text changes on every move, unlike the one-time styling above.
        TextView moveTime = (TextView) layInsertCourseItem.findViewById(R.id.tv_schedule_day_item_time);
        String timeText = String.format("%s-%s", DateUtils.formatDate(mInsertItem.startTime, "HH:mm"), DateUtils.formatDate(mInsertItem.endTime, "HH:mm"));
        moveTime.setText(timeText);

        svMinute.showMinute(insertY);
    }

    private void changeInsertTimeItemData() {
        TextView insertTimeText = (TextView) layInsertTimeItem.findViewById(R.id.tv_schedule_day_insert);
        // The string resource serves as the date pattern.
        String updateText = DateUtils.formatDate(mInsertItem.startTime, getContext().getString(R.string.txt_schedule_day_course_start_time));
        insertTimeText.setText(updateText);

        // The one-hour preview starts half an hour before the chosen time, so its middle line
        // marks that time, as the ruler position below does.
        int minuteTopY = ItemScheduleRow.getHeightByDuration(mDayStartTimeMillis + mStartOpenTime, mInsertItem.startTime - 30 * 60 * 1000L);
        addOrMoveItem(layInsertTimeItem, minuteTopY, ActivitySchedule.HEIGHT_ROW_ONE_HOUR);
        layInsertTimeItem.setVisibility(VISIBLE);
        mIsInserted = true;

        svMinute.showMinute(minuteTopY + ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2);
    }

    /**
     * Callers should read getInsertItem before this, since it resets mIsInserted.
     */
    public void onTouchUp() {
        removeItem(layInsertCourseItem);
        removeItem(layInsertTimeItem);
        svMinute.hiddenMinute();
        mIsInserted = false;
    }

    public void changeDayStartTimeMillis(long startTime) {
        this.mDayStartTimeMillis = startTime;
    }

    public void notifyDataSetChanged(List<ItemScheduleRow> items) {
        refreshItems(items);
    }

    @Override
    public void clearItems() {
        mItemViews.clear();
        mCurrentItems.clear();
        super.clearItems();
    }

    public ItemScheduleRow getInsertItem() {
        // A result is given only while a preview is shown over a free slot.
        if (mIsInserted && mLastInsertPosition < -1) {
            return mInsertItem;
        } else {
            return null;
        }
    }

    /**
     * 修改显示时间段
     */
    public void changeTimeRange(long startTime, long endTime) {
        mStartOpenTime = startTime;
        mEndOpenTime = endTime;
        // Height is the open duration in hours times the hour height. For example, 14 hours gives
        // 14 × HEIGHT_ROW_ONE_HOUR; the long division truncates any part-pixel.
        mMainHeight = (int) ((endTime - startTime) * ActivitySchedule.HEIGHT_ROW_ONE_HOUR / (60 * 60 * 1000));
        mContainerView.changeContainerHeight(mMainHeight);
        svMinute.changeTimeRange(startTime, endTime);
    }

    /**
     * 用于标记每个item
     */
    private int idToKey(ItemScheduleRow itemScheduleRow) {
        if (itemScheduleRow.type == ItemScheduleRow.Type.Confirming) {
            return itemScheduleRow.id * 10 + 1;
        } else if (itemScheduleRow.type == ItemScheduleRow.Type.Confirmed) {
            return itemScheduleRow.id * 10 + 2;
        } else if (itemScheduleRow.type == ItemScheduleRow.Type.Done) {
            return itemScheduleRow.id * 10 + 3;
        } else if (itemScheduleRow.type == ItemScheduleRow.Type.Over) {
            return itemScheduleRow.id * 10 + 4;
        } else if (itemScheduleRow.type == ItemScheduleRow.Type.Rest) {
            return itemScheduleRow.id * 10 + 5;
        } else {
            return itemScheduleRow.id * 10;
        }
    }

    /**
     * Host hooks for clicks, long clicks, empty-slot creation and the shared dragging and creating
     * state.
     */
    public interface DragCallBack {

        void onItemClick(ItemScheduleRow item);

        void onItemLongClick(ItemScheduleRow item);

        void onEmptyPositionClick(long time);

        /**
         * 获取拖动项
         */
        ItemScheduleRow getDraggingItem();

        /**
         * 更新含创建显示状态
         */
        void setCreatingCourse(boolean isCreatingCourse);

        /**
         * 是否含创建显示状态
         */
        boolean getIsCreatingCourse();
    }
}
