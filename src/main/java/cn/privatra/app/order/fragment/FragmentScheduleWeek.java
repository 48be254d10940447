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
import cn.privatra.app.order.view.schedulescrollview.ScheduleDayOfWeekView;
import cn.privatra.app.order.view.schedulescrollview.ScheduleWeekScrollView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周视图中的一周（AdapterScheduleWeeks 的一页，位置 1 是正在显示的一周）。
 * 教练可以点空白处添加课程，点课程进入编辑，长按课程拖到同一周的别的时间。
 */
public class FragmentScheduleWeek extends Fragment implements ScheduleWeekScrollView.DragCallBack {

    private static final String ARGS_POSITION = "args_position";
    private static final long ONE_DAY = 24L * 3600L * 1000L;

    private ActivitySchedule mActivity;
    private RequestQueue mQueue;

    private View mView;
    private ScheduleDayOfWeekView layDayOfWeek;
    private ScheduleWeekScrollView svWeek;
    private GestureDetector mGestureDetector;

    private int mPosition;
    /**
     * 本页这一周周一 0 点的毫秒，0 表示还没有设置
     */
    private long mWeekStartTime;
    private List<List<ItemScheduleRow>> mItems;

    /* 拖动状态 */
    private ItemScheduleRow mDraggingItem;
    private boolean mIsDragging;
    private long mDraggingItemOriginStartTime;

    public static FragmentScheduleWeek getFragment(int position) {
        FragmentScheduleWeek fragment = new FragmentScheduleWeek();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_schedule_week, null);
        mActivity = (ActivitySchedule) getActivity();
        mQueue = mActivity.getRequestQueue();
        mPosition = getArguments().getInt(ARGS_POSITION);
        mItems = new ArrayList<>();

        layDayOfWeek = (ScheduleDayOfWeekView) mView.findViewById(R.id.view_schedule_week_day_of_week);
        svWeek = (ScheduleWeekScrollView) mView.findViewById(R.id.sv_schedule_week);
        svWeek.init(getParent().getMinuteScrollView(), this);
        svWeek.setOnScrollChangedListener(new ObservableScrollView.ScrollListener() {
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
            mGestureDetector = new GestureDetector(mActivity, new OnWeekGestureListener());
            svWeek.setOnTouchListener(new OnWeekTouchListener());
        }

        refreshTimeRange();
        if (mWeekStartTime != 0) {
            showWeekDates();
            loadDataFromServer();
        } else {
            layDayOfWeek.clearData();
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    private FragmentScheduleWeeks getParent() {
        return (FragmentScheduleWeeks) getParentFragment();
    }

    /* ---------- AdapterScheduleWeeks 调用 ---------- */

    /**
     * 设置本页的一周并重新加载
     */
    public void setTime(long weekStartTime) {
        mWeekStartTime = weekStartTime;
        if (mPosition == 1 && getActivity() instanceof ActivitySchedule) {
            ((ActivitySchedule) getActivity()).changedPageWeek(weekStartTime);
        }
        if (mView == null) return;
        mItems.clear();
        svWeek.clearItems();
        showWeekDates();
        loadDataFromServer();
    }

    /**
     * 跟随其他页滚动；滚动来源就是本页时不处理
     */
    public void scrollTo(ScrollView parentScrollView, int y) {
        if (svWeek != null && svWeek != parentScrollView) {
            svWeek.scrollTo(0, y);
        }
    }

    /**
     * 使用 FragmentScheduleWeeks 记录的营业时间段
     */
    public void refreshTimeRange() {
        if (svWeek == null || getParent() == null) return;
        if (getParent().getStartOpenTime() == 0 && getParent().getEndOpenTime() == 0) return;
        svWeek.changeTimeRange(getParent().getStartOpenTime(), getParent().getEndOpenTime());
    }

    private void showWeekDates() {
        layDayOfWeek.initDate(mWeekStartTime);
        svWeek.setWeekStartTime(mWeekStartTime);
    }

    /* ---------- 数据 ---------- */

    private void loadDataFromServer() {
        final long weekStartTime = mWeekStartTime;
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The server takes seconds.
        params.put("time", String.valueOf(weekStartTime / 1000));
        if (!mActivity.isPageTypeCoach() && mActivity.getCoachItem().id != 0) {
            params.put("coachId", String.valueOf(mActivity.getCoachItem().id));
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/get-week-schedule", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // A reply for a week this page no longer shows is dropped.
                if (mView == null || weekStartTime != mWeekStartTime) return;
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
                if (mView == null || weekStartTime != mWeekStartTime) return;
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void refreshUi(JSONObject data) throws JSONException {
        // The periods belong to the last day of the week (ItemScheduleRow.parseWeekRow steps them
        // back six days); the views work with the offset from midnight.
        JSONObject periods = JsonParserBase.getJSONObject(data, "periods");
        long firstDayStartTime = mWeekStartTime;
        long startOpenTime = JsonParserBase.getLong(periods, "from") * 1000L - 6 * ONE_DAY - firstDayStartTime;
        long endOpenTime = JsonParserBase.getLong(periods, "to") * 1000L - 6 * ONE_DAY - firstDayStartTime;
        if (startOpenTime < 0 || endOpenTime <= startOpenTime || endOpenTime > ONE_DAY) {
            startOpenTime = 0;
            endOpenTime = ONE_DAY;
        }
        List<List<ItemScheduleRow>> items = ItemScheduleRow.parseWeekRow(data);
        // The week view always has seven columns.
        while (items.size() < 7) {
            items.add(new ArrayList<ItemScheduleRow>());
        }
        mItems = items;
        if (mPosition == 1) {
            mActivity.refreshConfirmingList(ItemScheduleConfirming.parseList(data));
        }
        getParent().changeTimeRange(startOpenTime, endOpenTime);
        svWeek.changeTimeRange(startOpenTime, endOpenTime);
        svWeek.notifyDataSetChanged(mItems);
        svWeek.scrollTo(0, getParent().getCurrentScrollY());
    }

    /**
     * 拖动课程后，把新的开始时间提交到服务器，成功后通知学员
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

    private void finishDragging() {
        if (!mIsDragging) return;
        mIsDragging = false;
        getParent().setPagerScrollable(true);
        ItemScheduleRow insertItem = svWeek.getInsertItem();
        svWeek.onTouchUp();
        if (insertItem != null && insertItem.startTime != mDraggingItemOriginStartTime) {
            updateScheduleToServer(insertItem, insertItem.startTime);
        } else {
            // Dropped where it cannot go, or at its own time: the week is shown as it was.
            svWeek.notifyDataSetChanged(mItems);
        }
        mDraggingItem = null;
    }

    /* ---------- ScheduleWeekScrollView.DragCallBack ---------- */

    @Override
    public void onItemLongClick(ItemScheduleRow item, int dayIndex) {
        mDraggingItem = item;
        mDraggingItemOriginStartTime = item.startTime;
        mIsDragging = true;
        getParent().setPagerScrollable(false);
        ViewParent parent = svWeek.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onItemClick(ItemScheduleRow item) {
        // Rest periods have no course to edit.
        if (item.type == ItemScheduleRow.Type.Rest) return;
        ActivityScheduleEdit.redirectToActivityEdit(mActivity, item, getParent().getStartOpenTime(), getParent().getEndOpenTime());
    }

    @Override
    public void onEmptyPositionClick(long timeMillis) {
        ActivityScheduleAdd.redirectToActivity(mActivity, timeMillis, getParent().getStartOpenTime(), getParent().getEndOpenTime());
    }

    @Override
    public ItemScheduleRow getDraggingItem() {
        return mDraggingItem;
    }

    /* ---------- 触摸 ---------- */

    /**
     * 单击、长按交给手势识别；拖动中的移动和抬起交给周视图处理，并且不让它滚动
     */
    private class OnWeekTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            if (!mIsDragging) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    svWeek.onMove((int) event.getRawX(), (int) event.getRawY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    finishDragging();
                    break;
            }
            return true;
        }
    }

    private class OnWeekGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!mIsDragging) {
                svWeek.onItemClick((int) e.getRawX(), (int) e.getRawY());
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!mIsDragging) {
                svWeek.onLongClick((int) e.getRawX(), (int) e.getRawY());
            }
        }
    }
}
