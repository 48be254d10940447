package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import cn.privatra.app.order.model.ItemScheduleVipUser;
import cn.privatra.app.order.view.schedulescrollview.ScheduleDayRowScrollView;
import cn.privatra.app.order.view.schedulescrollview.ViewScheduleDayStudentSearch;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日视图中的一天（AdapterScheduleDays 的一页，位置 1 是正在显示的一天）。
 * 教练可以：点空白处添加课程，点课程进入编辑，长按课程拖到别的时间，或从右侧学员列表长按拖入添加课程。
 */
public class FragmentScheduleDay extends Fragment implements ScheduleDayRowScrollView.DragCallBack,
        ViewScheduleDayStudentSearch.CallBack {

    private static final String ARGS_POSITION = "args_position";
    private static final long ONE_DAY = 24L * 3600L * 1000L;

    private ActivitySchedule mActivity;
    private RequestQueue mQueue;

    private View mView;
    private ScheduleDayRowScrollView svRows;
    private ViewScheduleDayStudentSearch layStudents;
    private GestureDetector mGestureDetector;

    private int mPosition;
    /**
     * 本页这一天 0 点的毫秒，0 表示还没有设置
     */
    private long mDayStartTime;
    private List<ItemScheduleRow> mItems;

    /* 拖动状态 */
    private ItemScheduleRow mDraggingItem;
    private boolean mIsDragging;
    /**
     * true 为从学员列表拖入的新课程，false 为移动已有的课程
     */
    private boolean mIsDraggingNewCourse;
    private long mDraggingItemOriginStartTime;
    private boolean mIsCreatingCourse;

    public static FragmentScheduleDay getFragment(int position) {
        FragmentScheduleDay fragment = new FragmentScheduleDay();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_schedule_day, null);
        mActivity = (ActivitySchedule) getActivity();
        mQueue = mActivity.getRequestQueue();
        mPosition = getArguments().getInt(ARGS_POSITION);
        mItems = new ArrayList<>();

        svRows = (ScheduleDayRowScrollView) mView.findViewById(R.id.sv_schedule_day_rows);
        layStudents = (ViewScheduleDayStudentSearch) mView.findViewById(R.id.view_schedule_day_student_search);

        svRows.initContainer(mDayStartTime, getParent().getMinuteScrollView(), this);
        svRows.setOnScrollChangedListener(new ObservableScrollView.ScrollListener() {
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
            layStudents.setVisibility(View.VISIBLE);
            layStudents.init(mQueue, this, new OnStudentListTouchListener(), mPosition);
            mGestureDetector = new GestureDetector(mActivity, new OnRowGestureListener());
            svRows.setOnTouchListener(new OnRowTouchListener());
        } else {
            layStudents.setVisibility(View.GONE);
        }

        refreshTimeRange();
        if (mDayStartTime != 0) {
            loadDataFromServer();
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    private FragmentScheduleDays getParent() {
        return (FragmentScheduleDays) getParentFragment();
    }

    /* ---------- AdapterScheduleDays 调用 ---------- */

    /**
     * 设置本页的日期并重新加载
     */
    public void setTime(long dayStartTime) {
        mDayStartTime = dayStartTime;
        if (mPosition == 1 && getActivity() instanceof ActivitySchedule) {
            ((ActivitySchedule) getActivity()).changedPageDay(dayStartTime);
        }
        if (mView == null) return;
        mItems.clear();
        svRows.clearItems();
        svRows.changeDayStartTimeMillis(dayStartTime);
        loadDataFromServer();
    }

    /**
     * 跟随其他页滚动；滚动来源就是本页时不处理
     */
    public void scrollTo(ScrollView parentScrollView, int y) {
        if (svRows != null && svRows != parentScrollView) {
            svRows.scrollTo(0, y);
        }
    }

    /**
     * 使用 FragmentScheduleDays 记录的营业时间段
     */
    public void refreshTimeRange() {
        if (svRows == null || getParent() == null) return;
        if (getParent().getStartOpenTime() == 0 && getParent().getEndOpenTime() == 0) return;
        svRows.changeTimeRange(getParent().getStartOpenTime(), getParent().getEndOpenTime());
    }

    /* ---------- 数据 ---------- */

    private void loadDataFromServer() {
        final long dayStartTime = mDayStartTime;
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The server takes seconds.
        params.put("time", String.valueOf(dayStartTime / 1000));
        if (!mActivity.isPageTypeCoach() && mActivity.getCoachItem().id != 0) {
            params.put("coachId", String.valueOf(mActivity.getCoachItem().id));
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/get-day-schedule", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // A reply for a day this page no longer shows is dropped.
                if (mView == null || dayStartTime != mDayStartTime) return;
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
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
                if (mView == null || dayStartTime != mDayStartTime) return;
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void refreshUi(JSONObject data) throws JSONException {
        // Opening hours come as epoch seconds; the views work with the offset from midnight.
        JSONObject periods = JsonParserBase.getJSONObject(data, "periods");
        long startOpenTime = JsonParserBase.getLong(periods, "from") * 1000L - mDayStartTime;
        long endOpenTime = JsonParserBase.getLong(periods, "to") * 1000L - mDayStartTime;
        if (startOpenTime < 0 || endOpenTime <= startOpenTime || endOpenTime > ONE_DAY) {
            startOpenTime = 0;
            endOpenTime = ONE_DAY;
        }
        mItems = ItemScheduleRow.parseDayRows(data);
        if (mPosition == 1) {
            mActivity.refreshConfirmingList(ItemScheduleConfirming.parseList(data));
        }
        getParent().changeTimeRange(startOpenTime, endOpenTime);
        svRows.changeTimeRange(startOpenTime, endOpenTime);
        svRows.notifyDataSetChanged(mItems);
        svRows.scrollTo(0, getParent().getCurrentScrollY());
    }

    /**
     * 拖动已有课程后，把新的开始时间提交到服务器，成功后通知学员
     */
    private void updateScheduleToServer(final ItemScheduleRow item, final long startTime) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("scheduleId", String.valueOf(item.id));
        params.put("dayFromTime", String.valueOf(startTime / 1000));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/coach-update-schedule", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0 && getActivity() != null) {
                        IMSendMsgUtils.sendOrderMessage(item.student.id + "", getString(R.string.txt_schedule_edit_send_update_msg,
                                DateUtils.formatDate(startTime, "yyyy-MM-dd HH:mm")));
                    }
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
                if (mView != null) {
                    loadDataFromServer();
                }
            }
        });
    }

    /* ---------- 拖动 ---------- */

    private void startDragging(ItemScheduleRow item, boolean isNewCourse) {
        mDraggingItem = item;
        mIsDraggingNewCourse = isNewCourse;
        mDraggingItemOriginStartTime = item.startTime;
        mIsDragging = true;
        getParent().setPagerScrollable(false);
    }

    private void finishDragging() {
        if (!mIsDragging) return;
        mIsDragging = false;
        getParent().setPagerScrollable(true);
        ItemScheduleRow insertItem = svRows.getInsertItem();
        svRows.onTouchUp();
        if (mIsDraggingNewCourse) {
            layStudents.finishDragging();
            if (insertItem != null) {
                ActivityScheduleAdd.redirectToActivity(mActivity, insertItem.startTime,
                        getParent().getStartOpenTime(), getParent().getEndOpenTime(), insertItem.student);
            }
        } else {
            if (insertItem != null && insertItem.startTime != mDraggingItemOriginStartTime) {
                updateScheduleToServer(insertItem, insertItem.startTime);
            } else {
                // Dropped where it cannot go, or at its own time: the list is shown as it was.
                svRows.notifyDataSetChanged(mItems);
            }
        }
        mDraggingItem = null;
    }

    private void disallowParentsIntercept(View view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /* ---------- ScheduleDayRowScrollView.DragCallBack ---------- */

    @Override
    public void onItemClick(ItemScheduleRow item) {
        // Rest periods have no course to edit.
        if (item.type == ItemScheduleRow.Type.Rest) return;
        ActivityScheduleEdit.redirectToActivityEdit(mActivity, item, getParent().getStartOpenTime(), getParent().getEndOpenTime());
    }

    @Override
    public void onItemLongClick(ItemScheduleRow item) {
        startDragging(item, false);
        disallowParentsIntercept(svRows);
    }

    @Override
    public void onEmptyPositionClick(long time) {
        ActivityScheduleAdd.redirectToActivity(mActivity, time, getParent().getStartOpenTime(), getParent().getEndOpenTime());
    }

    @Override
    public ItemScheduleRow getDraggingItem() {
        return mDraggingItem;
    }

    @Override
    public void setCreatingCourse(boolean isCreatingCourse) {
        mIsCreatingCourse = isCreatingCourse;
    }

    @Override
    public boolean getIsCreatingCourse() {
        return mIsCreatingCourse;
    }

    /* ---------- ViewScheduleDayStudentSearch.CallBack ---------- */

    @Override
    public boolean onStudentLongClick(ItemScheduleVipUser student, View view) {
        if (mIsDragging || mIsCreatingCourse || svRows == null) {
            return false;
        }
        // A new course has no height yet; while dragging only its start time marker is shown.
        ItemScheduleRow item = new ItemScheduleRow();
        item.type = ItemScheduleRow.Type.Insert;
        item.student = student;
        item.rowHeight = 0;
        startDragging(item, true);
        disallowParentsIntercept(view);
        return true;
    }

    /* ---------- 触摸 ---------- */

    /**
     * 日程区：单击、长按交给手势识别；拖动中的移动和抬起交给日程区处理，并且不让它滚动
     */
    private class OnRowTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            if (!mIsDragging || mIsDraggingNewCourse) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    svRows.onMove((int) event.getRawX(), (int) event.getRawY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    finishDragging();
                    break;
            }
            return true;
        }
    }

    private class OnRowGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!mIsDragging) {
                svRows.onItemClick((int) e.getRawX(), (int) e.getRawY());
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!mIsDragging) {
                svRows.onLongClick((int) e.getRawX(), (int) e.getRawY());
            }
        }
    }

    /**
     * 学员列表：长按学员开始拖动后，手指的移动和抬起交给日程区
     */
    private class OnStudentListTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!mIsDragging || !mIsDraggingNewCourse) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    svRows.onMove((int) event.getRawX(), (int) event.getRawY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    finishDragging();
                    break;
            }
            return true;
        }
    }
}
