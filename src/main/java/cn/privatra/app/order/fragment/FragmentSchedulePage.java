/*
 * Holds the logic shared by one page of the schedule pager. A subclass finds its schedule view and
 * calls initPage, which reads the position argument, links scroll syncing through the parent
 * FragmentSchedulePages and, for a coach, installs touch handling. loadDataFromServer posts the
 * page's start time, and a current reply flows through refreshUi: opening hours become offsets
 * from midnight and go to the parent, the subclass parses and shows the courses, and the page
 * scrolls to the shared position. A drag runs startDragging, then moves through onDraggingTouch,
 * then finishDragging and onDropped, which may post the new time and reload.
 */
package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.ObservableScrollView;
import cn.privatra.app.im.utils.IMSendMsgUtils;
import cn.privatra.app.order.activity.ActivitySchedule;
import cn.privatra.app.order.activity.ActivityScheduleAdd;
import cn.privatra.app.order.activity.ActivityScheduleEdit;
import cn.privatra.app.order.model.ItemScheduleConfirming;
import cn.privatra.app.order.model.ItemScheduleRow;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教练日程的一页（FragmentScheduleDay 一天、FragmentScheduleWeek 一周，位置 1 是正在显示的一页）共用的部分：
 * 加载日程、与其他页同步滚动、营业时间段、点空白处添加课程、点课程进入编辑、长按课程拖到别的时间。
 * 子类只管自己的日程区控件（日视图 ScheduleDayRowScrollView，周视图 ScheduleWeekScrollView）。
 */
public abstract class FragmentSchedulePage extends Fragment {

    private static final String ARGS_POSITION = "args_position";
    /**
     * 86,400,000 ms; also the upper bound for a valid closing time in refreshUi.
     */
    protected static final long ONE_DAY = 24L * 3600L * 1000L;

    protected ActivitySchedule mActivity;
    protected RequestQueue mQueue;

    protected View mView;
    /**
     * 本页的日程区
     */
    private ObservableScrollView svSchedule;
    private GestureDetector mGestureDetector;

    /**
     * Position in the three-page pager, read from the arguments in initPage; only position 1
     * updates the activity's confirming list.
     */
    protected int mPosition;

    /* 拖动状态 */
    protected ItemScheduleRow mDraggingItem;
    protected boolean mIsDragging;
    /**
     * Start time before the drag began; onDropped compares the drop position with it to decide
     * whether anything changed.
     */
    private long mDraggingItemOriginStartTime;

    /**
     * Subclass factories must attach this bundle, because initPage reads the position from it.
     */
    protected static Bundle getArgs(int position) {
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        return args;
    }

    /**
     * 子类在 onCreateView 中找到日程区之后调用
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void initPage(ObservableScrollView scheduleView) {
        // The hosting activity must be an ActivitySchedule; its request queue is shared by every
        // request this page sends.
        mActivity = (ActivitySchedule) getActivity();
        mQueue = mActivity.getRequestQueue();
        mPosition = getArguments().getInt(ARGS_POSITION);
        svSchedule = scheduleView;
        svSchedule.setOnScrollChangedListener(new ObservableScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView who, int y, int oldY) {
                // Syncing ends by itself: scrolling another page to the same y fires no further
                // change.
                if (getParentFragment() != null) {
                    getParent().onPageScrolled(who, y);
                }
            }
        });
        // Only a coach edits the schedule; a director only looks at it.
        if (mActivity.isPageTypeCoach()) {
            // Outside this branch mGestureDetector stays null and no touch listener is set, so a
            // director's page only scrolls.
            mGestureDetector = new GestureDetector(mActivity, new OnScheduleGestureListener());
            svSchedule.setOnTouchListener(new OnScheduleTouchListener());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    protected FragmentSchedulePages getParent() {
        return (FragmentSchedulePages) getParentFragment();
    }

    /* ---------- 子类的日程区 ---------- */

    /**
     * 本页第一天 0 点的毫秒，0 表示还没有设置
     */
    protected abstract long getPageStartTime();

    /**
     * 服务器返回的营业时间段属于哪一天（那一天 0 点的毫秒）
     */
    protected abstract long getPeriodsDayStartTime();

    protected abstract String getScheduleUrl();

    /**
     * 解析服务器返回的课程，存为本页的数据
     */
    protected abstract void parseItems(JSONObject data) throws JSONException;

    /**
     * 日程区显示本页的数据
     */
    protected abstract void notifyDataSetChanged();

    protected abstract void changeScheduleTimeRange(long startOpenTime, long endOpenTime);

    protected abstract ItemScheduleRow getInsertItem();

    protected abstract void onScheduleTouchUp();

    protected abstract void onScheduleMove(int rawX, int rawY);

    protected abstract void onScheduleClick(int rawX, int rawY);

    protected abstract void onScheduleLongClick(int rawX, int rawY);

    /* ---------- Adapter 调用 ---------- */

    /**
     * 跟随其他页滚动；滚动来源就是本页时不处理
     */
    public void scrollTo(ScrollView parentScrollView, int y) {
        // Comparing with the source view keeps the page that started the scroll from being
        // scrolled again.
        if (svSchedule != null && svSchedule != parentScrollView) {
            svSchedule.scrollTo(0, y);
        }
    }

    /**
     * 使用 FragmentSchedulePages 记录的营业时间段
     */
    public void refreshTimeRange() {
        if (svSchedule == null || getParent() == null) return;
        // Both values at zero means the parent has no opening hours yet, so the view keeps its
        // current range.
        if (getParent().getStartOpenTime() == 0 && getParent().getEndOpenTime() == 0) return;
        changeScheduleTimeRange(getParent().getStartOpenTime(), getParent().getEndOpenTime());
    }

    /* ---------- 数据 ---------- */

    protected void loadDataFromServer() {
        // Captured now so the reply can be checked against the page's start time when it arrives.
        final long pageStartTime = getPageStartTime();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The server takes seconds.
        params.put("time", String.valueOf(pageStartTime / 1000));
        // A coach's own schedule needs no id; other users ask for the coach held by the activity,
        // unless that id is zero.
        if (!mActivity.isPageTypeCoach() && mActivity.getCoachItem().id != 0) {
            params.put("coachId", String.valueOf(mActivity.getCoachItem().id));
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + getScheduleUrl(), params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // A reply for a day or week this page no longer shows is dropped.
                if (mView == null || pageStartTime != getPageStartTime()) return;
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // A cn of zero marks success; any other value shows the server's message and
                    // leaves the page unchanged.
                    if (base.cn == 0) {
                        refreshUi(base.data);
                        return;
                    }
                    ToastUtils.show(base.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (mView == null || pageStartTime != getPageStartTime()) return;
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void refreshUi(JSONObject data) throws JSONException {
        // Opening hours come as epoch seconds; the views work with the offset from midnight.
        JSONObject periods = JsonParserBase.getJSONObject(data, "periods");
        long periodsDayStartTime = getPeriodsDayStartTime();
        // Example: with from equal to the period day's midnight in seconds plus 28,800,
        // startOpenTime becomes 28,800,000 ms, that is 8:00.
        long startOpenTime = JsonParserBase.getLong(periods, "from") * 1000L - periodsDayStartTime;
        long endOpenTime = JsonParserBase.getLong(periods, "to") * 1000L - periodsDayStartTime;
        // A negative start, a closing time not after the opening time, or one past midnight falls
        // back to the whole day, 0 to ONE_DAY.
        if (startOpenTime < 0 || endOpenTime <= startOpenTime || endOpenTime > ONE_DAY) {
            startOpenTime = 0;
            endOpenTime = ONE_DAY;
        }
        parseItems(data);
        // Only the page on screen owns the confirming list, so neighbour pages loading in the
        // background do not overwrite it.
        if (mPosition == 1) {
            mActivity.refreshConfirmingList(ItemScheduleConfirming.parseList(data));
        }
        // The parent ignores an unchanged range, so this page applies the range itself as well,
        // without relying on the parent to pass it on.
        getParent().changeTimeRange(startOpenTime, endOpenTime);
        changeScheduleTimeRange(startOpenTime, endOpenTime);
        notifyDataSetChanged();
        // Aligns this page with the axis and the other pages, using the last y the parent recorded
        // in onPageScrolled.
        svSchedule.scrollTo(0, getParent().getCurrentScrollY());
    }

    /**
     * 拖动已有课程后，把新的开始时间提交到服务器，成功后通知学员
     */
    private void updateScheduleToServer(final ItemScheduleRow item, final long startTime) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("scheduleId", String.valueOf(item.id));
        // In seconds, as in loadDataFromServer.
        params.put("dayFromTime", String.valueOf(startTime / 1000));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/coach-update-schedule", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // The student is messaged only when the server accepted the change and the
                    // fragment is still attached, since getString needs an attached fragment.
                    if (base.cn == 0 && getActivity() != null) {
                        IMSendMsgUtils.sendOrderMessage(item.student.id + "", getString(R.string.txt_schedule_edit_send_update_msg,
                                DateUtils.formatDate(startTime, "yyyy-MM-dd HH:mm")));
                    }
                    // The server's message is shown on acceptance and refusal alike.
                    ToastUtils.show(base.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
                // Reloaded either way, so a refused move goes back to its old place.
                if (mView != null) {
                    loadDataFromServer();
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
                // As on success, the page reloads while its view exists, so the course returns to
                // the time the server holds.
                if (mView != null) {
                    loadDataFromServer();
                }
            }
        });
    }

    /* ---------- 拖动 ---------- */

    protected void startDragging(ItemScheduleRow item) {
        mDraggingItem = item;
        mDraggingItemOriginStartTime = item.startTime;
        mIsDragging = true;
        // Paging is turned off so that sideways finger moves drag the course and do not change the
        // page; finishDragging turns it back on.
        getParent().setPagerScrollable(false);
    }

    /**
     * 松手：结束拖动，交给 onDropped 处理放下的位置
     */
    protected void finishDragging() {
        // Guards against a second UP or CANCEL after the drag has already ended.
        if (!mIsDragging) return;
        mIsDragging = false;
        getParent().setPagerScrollable(true);
        // The drop position is read before the view is told about the touch-up.
        ItemScheduleRow insertItem = getInsertItem();
        onScheduleTouchUp();
        onDropped(insertItem);
        // Cleared only after onDropped, so getDraggingItem still returns the course while the drop
        // is handled.
        mDraggingItem = null;
    }

    /**
     * 已有课程放下了：时间变了就提交到服务器
     *
     * @param insertItem 放下的位置，null 表示放不下
     */
    protected void onDropped(ItemScheduleRow insertItem) {
        // Example: a course starting at 10:00 dropped at 11:00 is posted with the 11:00 start;
        // dropped back at 10:00, the page only redraws.
        if (insertItem != null && insertItem.startTime != mDraggingItemOriginStartTime) {
            updateScheduleToServer(insertItem, insertItem.startTime);
        } else {
            // Dropped where it cannot go, or at its own time: the page is shown as it was.
            notifyDataSetChanged();
        }
    }

    /**
     * 是否正在拖入一节新课程（不在日程区里开始的拖动）
     */
    protected boolean isDraggingNewCourse() {
        // The base class only drags existing courses; returning true makes OnScheduleTouchListener
        // leave the events to the scroll view.
        return false;
    }

    protected void disallowParentsIntercept(View view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            // The request passes up the ancestor chain, so no container above the view, the pager
            // included, intercepts the rest of this gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /* ---------- 日程区的 DragCallBack ---------- */

    public void onItemClick(ItemScheduleRow item) {
        // Rest periods have no course to edit.
        if (item.type == ItemScheduleRow.Type.Rest) return;
        // The parent's current opening hours are handed to the editor along with the course.
        ActivityScheduleEdit.redirectToActivityEdit(mActivity, item, getParent().getStartOpenTime(), getParent().getEndOpenTime());
    }

    public void onEmptyPositionClick(long time) {
        ActivityScheduleAdd.redirectToActivity(mActivity, time, getParent().getStartOpenTime(), getParent().getEndOpenTime());
    }

    public ItemScheduleRow getDraggingItem() {
        return mDraggingItem;
    }

    /* ---------- 触摸 ---------- */

    /**
     * 拖动中手指的移动和抬起交给日程区
     */
    protected boolean onDraggingTouch(MotionEvent event) {
        // Other actions, such as DOWN, are consumed with no effect.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                onScheduleMove((int) event.getRawX(), (int) event.getRawY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL ends the drag like UP, so an interrupted gesture still drops the course
                // and turns paging back on.
                finishDragging();
                break;
        }
        return true;
    }

    /**
     * 日程区：单击、长按交给手势识别；拖动中的移动和抬起交给日程区处理，并且不让它滚动
     */
    private class OnScheduleTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector sees every event, dragging or not, so a long press during an ordinary
            // scroll gesture can start a drag.
            mGestureDetector.onTouchEvent(event);
            if (!mIsDragging || isDraggingNewCourse()) {
                // Returning false lets the scroll view scroll normally.
                return false;
            }
            // Consuming the event during a drag keeps the schedule view from scrolling under the
            // finger.
            return onDraggingTouch(event);
        }
    }

    private class OnScheduleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps and long presses during a drag are ignored, so they cannot open an editor or
            // start a second drag.
            if (!mIsDragging) {
                onScheduleClick((int) e.getRawX(), (int) e.getRawY());
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!mIsDragging) {
                onScheduleLongClick((int) e.getRawX(), (int) e.getRawY());
            }
        }
    }
}
