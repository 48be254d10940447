/*
 * Lays out one week as seven equal day columns inside a vertical scroll view, and passes touch,
 * data and time-range changes to the matching day. init builds the columns and must run before any
 * other method except clearItems, because mDayLayouts is only created there.
 * getLocalPositionByGlobalPosition turns the caller's raw screen coordinates into a day index and
 * a y offset within the scrolled timeline, and that day then receives the event. Events raised
 * inside a day come back through OnItemDragListener, which forwards them to the DragCallBack and
 * keeps the creating flag and the shown-minute id that all seven days share.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.ObservableScrollView;
import cn.privatra.app.order.activity.ActivitySchedule;
import cn.privatra.app.order.model.ItemScheduleRow;

import java.util.ArrayList;
import java.util.List;

public class ScheduleWeekScrollView extends ObservableScrollView {
	/**
	 * Pixel height of the whole time range, set by changeTimeRange; local y values outside
	 * 0..mMainHeight are rejected as off the timeline.
	 */
	protected int mMainHeight;
	private ScheduleLeftMinuteScrollView svMinute;
	protected ScheduleWeekDayRowRelativeLayout[] mDayLayouts;
	private long mThisWeekStartTime;
	private boolean mIsCreatingCourse;
	private DragCallBack mCallBack;
	/**
	 * Id of the day that last asked the minute column to show, so that only that day can hide it
	 * again.
	 */
	private int mCurrentShowMinuteId;
	protected int mPaddingTop,mPaddingBottom;

	public ScheduleWeekScrollView(Context context) {
		super(context);
	}

	public ScheduleWeekScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScheduleWeekScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	public void init(ScheduleLeftMinuteScrollView svMinute, DragCallBack callback) {
		this.svMinute = svMinute;
		// The top padding is a quarter of an hour row and is subtracted again when a touch y is
		// converted.
		mPaddingTop = ActivitySchedule.HEIGHT_ROW_ONE_HOUR/4;
		mPaddingBottom = ActivitySchedule.HEIGHT_ROW_ONE_HOUR/2;
		mCallBack = callback;
		mDayLayouts = new ScheduleWeekDayRowRelativeLayout[7];
		// 初始化内部LinearLayout
		LinearLayout layout = new LinearLayout(getContext());
		addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(0, mPaddingTop, 0, getPaddingBottom());

		int height = ScreenUtils.dip2px(getContext(), 0.5f);
		ViewGroup.LayoutParams params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		// Each pass adds a thin divider and then a day column; weight 1 with zero width splits the
		// row width equally among the seven columns.
		for (int i = 0; i < 7; i++) {
			// 添加各天之间的分割线
			layout.addView(new View(getContext()), height, 1);
			// 添加天的布局容器
			mDayLayouts[i] = new ScheduleWeekDayRowRelativeLayout(getContext());
			layout.addView(mDayLayouts[i], params1);
			mDayLayouts[i].initContainer(i, new OnItemDragListener());
		}
	}

	/**
	 * A new instance is made for each day, but the state it touches lives on the outer view, so
	 * every day sees the same creating flag and minute id.
	 */
	private class OnItemDragListener implements ScheduleWeekDayRowRelativeLayout.DragCallBack {

		@Override
		public void onItemLongClick(ItemScheduleRow itemScheduleRow, int pageType) {
			mCallBack.onItemLongClick(itemScheduleRow, pageType);
		}

		@Override
		public void onItemClick(ItemScheduleRow itemScheduleRow) {
			mCallBack.onItemClick(itemScheduleRow);
		}

		@Override
		public void onEmptyPositionClick(long timeMillis) {
			mCallBack.onEmptyPositionClick(timeMillis);
		}

		@Override
		public ItemScheduleRow getDraggingItem() {
			return mCallBack.getDraggingItem();
		}

		@Override
		public void setCreatingCourse(boolean isCreating) {
			mIsCreatingCourse = isCreating;
		}

		@Override
		public boolean getIsCreatingCourse() {
			return mIsCreatingCourse;
		}

		@Override
		public void showMinuteTime(int startY, int id) {
			mCurrentShowMinuteId = id;
			svMinute.showMinute(startY);
		}

		@Override
		public void hiddenMinuteTime(int id) {
			// Hides only when the caller is the day that last showed the minute, so one day cannot
			// hide a label that another day has since shown.
			if (mCurrentShowMinuteId == id) {
				svMinute.hiddenMinute();
			}
		}
	}

	protected Point getLocalPositionByGlobalPosition(int x, int y) {
		// 获取当前布局的Rect
		Rect rect = new Rect();
		getGlobalVisibleRect(rect);
		if (rect.contains(x, y)) {
			// 计算所在的天
			int position = (x - rect.left) / ((rect.right - rect.left) / 7);
			if (position < 7) {
				// 转换x,y增加滚动的部分
				y = y - rect.top + mCurrentScrolledY - mPaddingTop;
				if (y >= 0 && y <= mMainHeight) {
					return new Point(position, y);
				}
			}
		}
		// (-1, -1) matches no column index, so the dispatch loops below do nothing for a touch
		// outside the grid.
		return new Point(-1,-1);
	}

	public void setWeekStartTime(long startTimeMillis) {
		mThisWeekStartTime = startTimeMillis;
		long todayStartTimeMillis = DateUtils.getTodayStartTimeMillis();
		for (int i = 0; i < 7; i++) {
			// i * 24 * 3600000 stays within int even at i = 6 (518,400,000) before it is added to
			// the long; a column whose start equals today's start gets the today background.
			mDayLayouts[i].changeDayStartTimeMillis(
					mThisWeekStartTime + i * 24 * 3600000);
			//  显示今日背景
			mDayLayouts[i].setTodayBackground(
					(mThisWeekStartTime + i * 24 * 3600000) == todayStartTimeMillis);
		}
	}

	/* 用户响应影响start*/
	// 长按/点击/移动/停止
	public void onLongClick(int rawX, int rawY) {
		// 转换为相对于主布局的坐标
		Point point = getLocalPositionByGlobalPosition(rawX, rawY);
		for (int i = 0; i < 7; i++) {
			if (point.x == i) {
				mDayLayouts[i].onLongClick(point.y);
			}
		}
	}
	public void onItemClick(int rawX, int rawY) {
		// 转换为相对于主布局的坐标
		Point point = getLocalPositionByGlobalPosition(rawX, rawY);
		for (int i = 0; i < 7; i++) {
			if (point.x == i) {
				mDayLayouts[i].onItemClick(point.y);
			}
		}
	}
	public void onMove(int rawX, int rawY) {
		// 转换为相对于主布局的坐标
		Point point = getLocalPositionByGlobalPosition(rawX, rawY);
		// Every other day, and every day when the touch lies outside the grid, receives -1.
		for (int i = 0; i < 7; i++) {
			if (point.x == i) {
				mDayLayouts[i].onMove(point.y);
			} else {
				mDayLayouts[i].onMove(-1);
			}
		}
	}

	public void onTouchUp() {
		for (int i = 0; i < 7; i++) {
			mDayLayouts[i].onTouchUp();
		}
	}
	/* 用户响应影响end */

	public interface DragCallBack {
		void onItemLongClick(ItemScheduleRow item, int startY);
		void onItemClick(ItemScheduleRow item);
		void onEmptyPositionClick(long timeMillis);
		ItemScheduleRow getDraggingItem();
	}

	/**
	 * items must hold at least seven lists, and list i goes to day i.
	 */
	public void notifyDataSetChanged(List<List<ItemScheduleRow>> items) {
		for (int i = 0; i < 7; i++) {
			mDayLayouts[i].notifyDataSetChanged(items.get(i));
		}
	}

	public void clearItems() {
		// This guard lets the method be called before init.
		if (mDayLayouts == null) {
			return;
		}
		for (int i = 0; i < 7; i++) {
			mDayLayouts[i].clearItems();
		}
	}

	public List<ItemScheduleRow> getCurrentItems() {
		List<ItemScheduleRow> list = new ArrayList<>();
		// Items are collected in day order, 0 to 6.
		for (int i = 0; i < 7; i++) {
			list.addAll(mDayLayouts[i].getCurrentItems());
		}
		return list;
	}

	public void changeTimeRange(long startTime, long endTime) {
		// Multiplying before dividing keeps fractions of an hour: 8:00 to 9:30 is 5,400,000 ms,
		// which gives 1.5 × HEIGHT_ROW_ONE_HOUR.
		mMainHeight = (int) ((endTime-startTime) * ActivitySchedule.HEIGHT_ROW_ONE_HOUR / (3600 * 1000));
		for (int i = 0; i < 7; i++) {
			mDayLayouts[i].changeTimeRange(startTime, endTime);
		}
	}

	/**
	 * Returns the first non-null insert item, checking from day 0 upward, or null when no day has
	 * one.
	 */
	public ItemScheduleRow getInsertItem() {
		ItemScheduleRow row;
		for (int i = 0; i < 7; i++) {
			row = mDayLayouts[i].getInsertItem();
			if (row != null) {
				return row;
			}
		}
		return null;
	}
}
