/*
 * Shows one day of the coach booking screen: a time axis on the left and the coach's slots on the
 * right, for the day mPosition days after today. onCreateView builds both lists and loads once,
 * and onHiddenChanged reloads each time the host shows the day again. A successful reply fills
 * both adapters and passes the week's day flags and the share data up to ActivityOrderCoach. The
 * host can switch this day to an empty page through showEmptyPage. mIsLoading allows at most one
 * request in flight, and the callbacks check mView before touching views.
 */
package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterCoachOrderContent;
import cn.privatra.app.club.adapter.AdapterCoachOrderTime;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.order.activity.ActivityOrderCoach;
import cn.privatra.app.order.model.ItemCoachOrder;
import cn.privatra.app.order.model.ItemOrderCoach;
import cn.privatra.app.order.model.ItemOrderCoachTime;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 预约教练页面中的一天（position 为距今天的天数）：左边时间轴，右边教练的时间安排。
 * 每次显示（包括预约、改约、取消后 ActivityOrderCoach.showFragment 重新显示）都重新加载。
 */
public class FragmentOrderCoach extends Fragment {

    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_COACH = "args_coach";
    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long ONE_DAY = 24L * 3600L * 1000L;

    private ActivityOrderCoach mActivity;
    private RequestQueue mQueue;

    private View mView;
    private RecyclerView rvTime;
    private RecyclerView rvContent;
    private EmptyPage layEmpty;

    private AdapterCoachOrderTime mTimeAdapter;
    private AdapterCoachOrderContent mContentAdapter;

    private int mPosition;
    private ItemCoach mItemCoach;
    /**
     * 这一天 0 点的毫秒
     */
    private long mDayStartTime;
    /**
     * Set by the host through showEmptyPage, possibly before the view exists.
     */
    private boolean mIsEmptyPage;
    /**
     * True from the moment a request is posted until either of its callbacks runs.
     */
    private boolean mIsLoading;

    public static FragmentOrderCoach getFragment(int position, ItemCoach itemCoach) {
        FragmentOrderCoach fragment = new FragmentOrderCoach();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        args.putSerializable(ARGS_COACH, itemCoach);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_order_coach, null);
        initVariable();
        initView();
        loadDataFromServer();
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending callbacks check mView and return without touching the released views.
        mView = null;
    }

    /**
     * ActivityOrderCoach 每次显示这一天时都会先隐藏再显示，借此重新加载
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only a show with a live view reloads. Hiding does nothing, and a show before
        // onCreateView is covered by the load there.
        if (!hidden && mView != null) {
            loadDataFromServer();
        }
    }

    private void initVariable() {
        mActivity = (ActivityOrderCoach) getActivity();
        mQueue = mActivity.getRequestQueue();
        mPosition = getArguments().getInt(ARGS_POSITION);
        mItemCoach = (ItemCoach) getArguments().getSerializable(ARGS_COACH);
        // For example, position 2 gives today's start plus 2 × 86,400,000 = 172,800,000 ms; the
        // long ONE_DAY keeps the product in long.
        mDayStartTime = DateUtils.getTodayStartTimeMillis() + mPosition * ONE_DAY;
        mTimeAdapter = new AdapterCoachOrderTime(mActivity, new ArrayList<ItemOrderCoachTime>());
        // Both adapters start with empty lists and are filled later by refreshUi; the content
        // adapter also gets the queue, the coach and the day position.
        mContentAdapter = new AdapterCoachOrderContent(mActivity, mQueue, new ArrayList<ItemOrderCoach>(), mItemCoach, mPosition);
    }

    private void initView() {
        rvTime = (RecyclerView) mView.findViewById(R.id.rv_order_coach_time);
        rvContent = (RecyclerView) mView.findViewById(R.id.rv_order_coach_content);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_order_coach_day_empty);
        layEmpty.setText(R.string.txt_order_coach_no_order);

        // Both lists are meant to sit side by side in one scroll container and scroll with it, so
        // the time axis stays in line with the slots.
        rvTime.setLayoutManager(new LinearLayoutManager(mActivity));
        rvTime.setNestedScrollingEnabled(false);
        rvTime.setAdapter(mTimeAdapter);
        rvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        rvContent.setNestedScrollingEnabled(false);
        rvContent.setAdapter(mContentAdapter);
        // When the lists scroll on their own, the time axis follows the slots and is not scrolled
        // by the user.
        rvContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                rvTime.scrollBy(0, dy);
            }
        });
        rvTime.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event on the axis, so the axis neither scrolls nor
                // passes touches on.
                return true;
            }
        });

        // Applies an empty-page flag that was set before the view was created.
        refreshEmptyPage();
    }

    /**
     * 教练休息且自己没有预约时显示“无预约”页面
     */
    public void showEmptyPage(boolean isShow) {
        mIsEmptyPage = isShow;
        refreshEmptyPage();
    }

    private void refreshEmptyPage() {
        // There is nothing to show before onCreateView or after onDestroyView.
        if (mView == null) return;
        layEmpty.setVisibility(mIsEmptyPage ? View.VISIBLE : View.GONE);
        // The empty page and the two lists are never visible together.
        rvTime.setVisibility(mIsEmptyPage ? View.GONE : View.VISIBLE);
        rvContent.setVisibility(mIsEmptyPage ? View.GONE : View.VISIBLE);
    }

    private void loadDataFromServer() {
        // add, hide and show can all trigger a load in one go; one request at a time is enough.
        if (mIsLoading) return;
        // Both callbacks clear this flag before the view check, so a reply that arrives after the
        // view is gone still frees the next load. A load asked for while one is running is
        // dropped, not queued.
        mIsLoading = true;
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // mItemCoach comes from the arguments, so getFragment must be given a non-null coach or
        // this line throws.
        params.put("coachId", String.valueOf(mItemCoach.id));
        // The server takes seconds.
        params.put("time", String.valueOf(mDayStartTime / 1000));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/get-coach-book-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mIsLoading = false;
                if (mView == null) return;
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // On a non-zero cn or a parse error, the lists keep their previous content and
                    // only a toast is shown.
                    if (base.cn == 0) {
                        refreshUi(ItemCoachOrder.parseItem(base.data));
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
                mIsLoading = false;
                if (mView == null) return;
                // A network error likewise leaves the previous data on screen.
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void refreshUi(ItemCoachOrder order) {
        // Both lists are rebuilt from the same reply object.
        mTimeAdapter.notifyData(ItemOrderCoachTime.parseList(order));
        // The content adapter's time checks work with the selected day in seconds, like the slot
        // times.
        mContentAdapter.notifyData(ItemOrderCoach.parseList(order), mDayStartTime / 1000);
        // The day flags cover the whole week shown in the date column, so every day's view is
        // refreshed from this one reply.
        if (order.coachOrderDayStatusItems != null) {
            // The date column has seven days; any further entries have no day to go to.
            mActivity.refreshCoachOrderDayStatusView(order.coachOrderDayStatusItems.size() > 7
                    ? order.coachOrderDayStatusItems.subList(0, 7) : order.coachOrderDayStatusItems);
        }
        // Share data is passed up only when the reply carries it; otherwise the host keeps its
        // earlier share setting.
        if (order.isHasShareInfo) {
            mActivity.setShareData(order.shareInfoTitle, order.shareInfoDesc, order.shareInfoUrl, order.shareInfoImageUrl);
        }
    }
}
