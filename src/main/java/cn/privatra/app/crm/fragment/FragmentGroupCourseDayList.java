/*
 * Shows the group courses of one day, fetched from one of two list endpoints chosen by the page
 * type, and keeps that list in step with the top date strip. setCourseContent sets the day; the
 * load runs at once if the view exists, otherwise in onCreateView, and again on pull-to-refresh
 * and when the middle page resumes. Each request captures its day and a per-instance tag, so an
 * older reply cannot overwrite a newer day. A successful reply fills the adapter and the empty
 * page, and on the middle page it sends the week's course dots to the activity.
 */
package cn.privatra.app.crm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.crm.model.ItemGroupCourseDay;
import cn.privatra.app.order.activity.ActivityGroupCourseList;
import cn.privatra.app.order.activity.ActivityGroupCourseManageDetail;
import cn.privatra.app.order.activity.ActivityGroupCourseOrderDetail;
import cn.privatra.app.order.adapter.AdapterGroupCourseList;
import cn.privatra.app.order.model.ItemGroupCourse;
import cn.privatra.app.order.model.ItemGroupCourseShareInfo;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 团体课页面中部一天的课程列表。三页轮换（AdapterGroupCourseDaysPager），位置 1 是正在显示的一天：
 * 它的日期变动会带动顶部日期栏，加载到的本周有课情况也显示在顶部日期栏上。
 */
public class FragmentGroupCourseDayList extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_PAGE_TYPE = "args_page_type";

    private View mView;
    private SwipeRefreshLayout swipe;
    private ListView lvCourse;
    private EmptyPage layEmpty;

    private RequestQueue mQueue;
    private AdapterGroupCourseList mAdapter;

    /**
     * Pager position. Position 1 is the day on screen and the only page that drives the top strip,
     * sends dots up and reloads on resume.
     */
    private int mPosition;
    private ItemGroupCourseDay.GroupCoursePageType mPageType;
    /**
     * 本页显示的日期（当天 0 点的毫秒），0 表示还没有设置
     */
    private long mDayDate;
    /**
     * Last parsed reply for mDayDate; it is reset to null whenever the day changes.
     */
    private ItemGroupCourseDay mItem;
    /**
     * Lets onResume skip the first resume, since onCreateView has already started the load.
     */
    private boolean mIsFirstResume = true;

    public static FragmentGroupCourseDayList getFragment(int position, ItemGroupCourseDay.GroupCoursePageType pageType) {
        FragmentGroupCourseDayList fragment = new FragmentGroupCourseDayList();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        args.putSerializable(ARGS_PAGE_TYPE, pageType);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_group_course_day_list, null);
        initVariable();
        initView();
        initListener();
        // The adapter may have set the day before the view existed.
        if (mDayDate != 0) {
            loadDataFromServer();
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a detail page reloads the shown day, since its order status may have
        // changed there.
        if (!mIsFirstResume && mPosition == 1 && mDayDate != 0) {
            loadDataFromServer();
        }
        mIsFirstResume = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    private void initVariable() {
        mPosition = getArguments().getInt(ARGS_POSITION);
        mPageType = (ItemGroupCourseDay.GroupCoursePageType) getArguments().getSerializable(ARGS_PAGE_TYPE);
        if (getActivity() instanceof ActivityGroupCourseList) {
            // Shares the activity's queue when hosted by ActivityGroupCourseList; otherwise a
            // private queue is created.
            mQueue = ((ActivityGroupCourseList) getActivity()).getRequestQueue();
        } else {
            mQueue = Volley.newRequestQueue(getActivity());
        }
        mAdapter = new AdapterGroupCourseList(getActivity(), mPageType);
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_group_course_day_list);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvCourse = (ListView) mView.findViewById(R.id.lv_group_course_day_list);
        lvCourse.setAdapter(mAdapter);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_group_course_day_list_empty);
        layEmpty.setText(R.string.txt_group_course_list_empty);
        // Stays hidden until checkEmpty decides after a reply or a failure.
        layEmpty.setVisibility(View.GONE);
    }

    private void initListener() {
        lvCourse.setOnItemClickListener(this);
        swipe.setOnRefreshListener(this);
    }

    /**
     * 设置本页的日期并重新加载
     *
     * @param dayDate            当天 0 点的毫秒
     * @param isChangedBySwipe   是否由左右滑动引起；是则中间页要让顶部日期栏跟到这一天
     */
    public void setCourseContent(long dayDate, boolean isChangedBySwipe) {
        mDayDate = dayDate;
        // Cleared so getShareInfo returns null, rather than the previous day's share info, until
        // the new day's data arrives.
        mItem = null;
        if (mPosition == 1 && isChangedBySwipe && getActivity() instanceof ActivityGroupCourseList) {
            ((ActivityGroupCourseList) getActivity()).updateTopDate(dayDate);
        }
        if (mView != null) {
            // The old courses are cleared at once, so the previous day is not shown while the new
            // one loads.
            mAdapter.clearAdapterData();
            loadDataFromServer();
        }
    }

    /**
     * 本页的分享信息，数据还没有加载成功时为 null
     */
    public ItemGroupCourseShareInfo getShareInfo() {
        return mItem == null ? null : mItem.shareInfo;
    }

    private void loadDataFromServer() {
        // Captured so the callbacks can tell whether the page has moved to another day in the
        // meantime.
        final long dayDate = mDayDate;
        // Position plus hashCode makes the tag unique per fragment instance, so on a shared queue
        // this page cancels only its own earlier request.
        final String volleyTag = "group_course_day_list_" + mPosition + "_" + hashCode();
        mQueue.cancelAll(volleyTag);
        swipe.setRefreshing(true);

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The server takes seconds.
        params.put("weekdayTime", String.valueOf(dayDate / 1000));
        String url;
        // Manage pages use the coach endpoint; every other page type uses the syllabus endpoint.
        if (mPageType == ItemGroupCourseDay.GroupCoursePageType.Manage) {
            url = "app/club/coache/getNewSyllabusGroupList";
            // Same rule as the calendar popup: only a director on the manage page asks for the
            // "charge" list.
            if (SPUtils.getInstance().getCurrentRole() == ItemUser.RoleType.Director) {
                params.put("type", "charge");
            }
        } else {
            url = "app/club/syllabuses/getSyllabusGroupList";
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // A reply for a day this page no longer shows is dropped.
                if (mView == null || dayDate != mDayDate) return;
                swipe.setRefreshing(false);
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // cn 0 marks success. Any other value shows the server's message and falls
                    // through to checkEmpty with whatever the adapter still holds.
                    if (base.cn == 0) {
                        mItem = ItemGroupCourseDay.parseList(base.data, getActivity());
                        refreshUi();
                        // Returns early because refreshUi already runs checkEmpty.
                        return;
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed is handled like a failed request.
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                }
                checkEmpty();
            }

            @Override
            public void onError(VolleyError error) {
                // Same stale-reply check as onSuccess, so a failure for an older day is dropped
                // silently.
                if (mView == null || dayDate != mDayDate) return;
                swipe.setRefreshing(false);
                ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                checkEmpty();
            }
        }, volleyTag);
    }

    private void refreshUi() {
        mAdapter.notifyDataSetChanged(mItem.courseItems);
        checkEmpty();
        // Only the on-screen page sends the course dots up, and only when the reply included them.
        if (mPosition == 1 && getActivity() instanceof ActivityGroupCourseList && mItem.dayHasCourseList != null) {
            ((ActivityGroupCourseList) getActivity()).setGroupCourseHasCourseRemind(mItem.dayHasCourseList);
        }
    }

    private void checkEmpty() {
        layEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        // With no day set there is nothing to load, so the spinner started by the pull gesture is
        // stopped.
        if (mDayDate != 0) {
            loadDataFromServer();
        } else {
            swipe.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter count are not course rows and are ignored.
        if (position >= mAdapter.getCount()) return;
        ItemGroupCourse item = mAdapter.getItem(position);
        // Manage pages always open the manage detail. Other pages open the course link in a web
        // page when the course is flagged for it and has a link; otherwise they open the order
        // detail.
        if (mPageType == ItemGroupCourseDay.GroupCoursePageType.Manage) {
            ActivityGroupCourseManageDetail.redirectToActivity(getActivity(), item.id, item.coachId);
        } else if (item.isRedirectToNaturePage && !TextUtils.isEmpty(item.courseLink)) {
            ActivityWeb.redirectToActivity(getActivity(), item.courseLink, item.name);
        } else {
            ActivityGroupCourseOrderDetail.redirectToActivity(getActivity(), item.name, item.id);
        }
    }
}
